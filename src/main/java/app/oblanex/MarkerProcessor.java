/*
 * Plays two roles. As a Provider, get chooses between two providers depending on whether a local
 * testing directory is configured. Separately, it builds start and end marker Records and exports
 * labelled markers to an XML properties file in the markers directory. The fields are typed Object
 * and hold different things depending on the constructor, so get needs the three-provider
 * constructor, while exportMarkers and writeProperties need the no-argument one.
 */
package app.oblanex;

import android.content.Context;
import android.util.Log;

import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import comparators.CueComparator;
import app.table.Record;
import app.service.CachingSupplier;
import app.service.Provider;
import app.service.Supplier;

public class MarkerProcessor implements Provider {

	/**
	 * Holds a ContextProvider with the provider constructor, or the markers directory path string
	 * after ensureMarkersDir; get and writeProperties cast it to those types.
	 */
	public Object markersDir;
	public Object  startMarker ;
	public Object  endMarker ;


	public MarkerProcessor(Provider markersDir, Provider startMarker, Provider endMarker)
	{
		this.markersDir = markersDir;
		this.startMarker = startMarker;
		this.endMarker = endMarker;
	}

	/**
	 * Sets markersDir to a path string, which is what exportMarkers and writeProperties expect.
	 */
	public MarkerProcessor()
	{
		startMarker = null;
		endMarker = null;
		ensureMarkersDir();
	}

	@Override
	public Object get() {
		ContextProvider markersDir = (ContextProvider) this.markersDir;
		
		Context context = markersDir.getContext();
		
		// Both are wrapped, but get is called only on the one chosen below.
		Supplier startMarker = CachingSupplier.lazy((Provider) this.startMarker);

		Supplier endMarker = CachingSupplier.lazy((Provider) this.endMarker);
		
		PackSource marker;
		// No local testing directory selects the start provider; otherwise the end provider is
		// used.
		if(LocalTestingConfig.readLocalTestingDir(context) == null)
			 marker = (PackSource) startMarker.get();
		else
			marker = (PackSource) endMarker.get();

		
		Objects.requireNonNull(marker, "Cannot return null from a non-@Nullable @Provides method");

    	return marker;
	}


	
	public Record createStartMarker()
	{
		Context context = MotivApplication.appContext.getApplicationContext();
		String name = context.getString(R.string.txt_edit_start_marker_name);

		// Replaces whatever startMarker held, including a provider, with the new Record.
		startMarker = new Record(0, name, 0L);
		return (Record) startMarker;
	}
	
	public Record createEndMarker(long endTime)
	{
		Context context = MotivApplication.appContext.getApplicationContext();
		String name = context.getString(R.string.txt_edit_end_marker_name);

		endMarker = new Record(0, name, endTime);
		return (Record) endMarker;
	}

	public void ensureMarkersDir()
	{
		// The path ends with a separator, so writeProperties appends the name directly: for
		// example, ".../markers/" + "take1" + ".xml".
		markersDir = MotivApplication.appContext.getFilesDir() + File.separator + "markers" + File.separator;
		
		File file = new File((String)markersDir);

		if (!file.exists()) {
			// A failure is only logged; a later write into the directory then fails inside
			// writeProperties.
			if (!file.mkdirs()) {
				Log.w("MarkerProcessor", "Cannot create dir " + (String)markersDir);
			}
		}
	}

	public void exportMarkers(String fileName, List<Record> markers)
	{
		// Sorts the caller's list in place before the range scan.
		Collections.sort(markers, new CueComparator(1));
		int start= 0;
		int stop = 0;
		long startTime = 0;
		// an unlabeled type 4 record opens the exported range, an unlabeled type 5 record closes it
		for(int i = 0; i<markers.size(); i++)
		{
			if ((markers.get(i).index == 4)
					&& (markers.get(i).label == null)) {
				startTime = markers.get(i).timestamp;
				// If several openers come before the closer, the last one wins. Without a closer,
				// stop stays 0, so nothing is copied and an empty file is written.
				start = i+1;
			}
			else if ((markers.get(i).index == 5)
					&& (markers.get(i).label == null))
			{
				stop = i;
				break;
			}
		}
		Properties props = new Properties();
		for(int i = start;i<stop;i++)
		{
			if((markers.get(i).index == 0))
			{
				// The key is the offset from the opener. For example, a record at 12500 with the
				// opener at 10000 gives key "2500"; a later record with the same offset overwrites
				// the earlier one.
				long force = markers.get(i).timestamp - startTime;
				String key = String.valueOf(force);
				String value = markers.get(i).label;
				if(value != null) {
					props.setProperty(key, value);
				}
			}
		}
		writeProperties(fileName, props);
	}

	public void writeProperties(String fileName, Properties props)
	{
		try {
			// The stream is closed in finally even if storeToXML throws. Any IOException is
			// printed and swallowed, so the caller never learns of a failure.
			FileOutputStream out = new FileOutputStream((String)markersDir + fileName + ".xml");
			try {
				props.storeToXML(out, "");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
