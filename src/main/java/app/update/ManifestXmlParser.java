/*
 * Reads a manifest XML file from a path into a list of PackageUpdate entries using a pull parser.
 * The text of the Name, Description, Version, ReleaseDate and UpdateFile elements is kept in local
 * variables. Each closing PackageUpdate tag adds an entry built from the current values. Read or
 * parse errors are logged and end the loop, and the entries built so far are returned. The caller
 * therefore gets an empty or partial list rather than null.
 */
package app.update;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.api.TestModeState.PackageUpdate;

public class ManifestXmlParser implements ManifestParser {

	@SuppressLint("LongLogTag")
	@SuppressWarnings("resource")
	public List<PackageUpdate> parse(String aFile) {
		
		String aName, aDescription, aVersion, aReleaseDate, aUpdateFile;
		// Values carry over between PackageUpdate elements. If a second package omits Description,
		// for example, its entry reuses the first package's description.
		aName = aDescription = aVersion = aReleaseDate = aUpdateFile = null;
		
		List<PackageUpdate> adaptivePkgs = null;
		adaptivePkgs = new ArrayList<PackageUpdate>();

		
		XmlPullParserFactory aFactory = null;
		FileReader aReader = null;
		try {
			aFactory = XmlPullParserFactory.newInstance();
		
		
			XmlPullParser aParser = aFactory.newPullParser();
			// A missing file throws FileNotFoundException, an IOException, so the result is an
			// empty list.
			aReader = new FileReader(aFile);
			aParser.setInput(aReader);
			
			int eventType = aParser.getEventType();
	
			while (eventType  != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = aParser.getName();
						if("Name".equals(name)){
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the next() at the bottom of the loop moves past that tag.
							aName = aParser.nextText();
						}
						else if ("Description".equals(name)) {
							aDescription = aParser.nextText();
						}
						else if ("Version".equals(name)) {
							aVersion = aParser.nextText();
						}
						else if ("ReleaseDate".equals(name)) {
							aReleaseDate = aParser.nextText();
						}
						else if ("UpdateFile".equals(name)) {
							aUpdateFile = aParser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						name = aParser.getName();
						// Only the closing PackageUpdate tag creates an entry; fields that appear
						// after the last such tag are dropped.
						if ("PackageUpdate".equals(name))
							adaptivePkgs.add(new PackageUpdate(aName, aDescription, aVersion, aReleaseDate, aUpdateFile));	
						break;
				}
				eventType = aParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e("ManifestXmlParser", "extracFwUpdateInfo(): update file can not be read");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("ManifestXmlParser", "extracFwUpdateInfo(): update file can not be read");
		} finally {
			// The reader is closed on every path, including after a parse or read error.
			if (aReader != null) {
				try {
					aReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return adaptivePkgs;
	}
}
