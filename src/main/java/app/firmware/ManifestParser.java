/*
 * Reads a firmware manifest XML file and records three versions: the text of FullVersion and the
 * version attribute of File elements whose type is A or D. Subclasses pass the directory to
 * loadManifest, which calls parseManifest with their fixed file name. XML and read errors are
 * rethrown as an IOException that carries only the original message.
 */
package app.firmware;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import version.FirmwareVersion;

public abstract class ManifestParser
{
    public long typeDVersion;
    public long typeAVersion;
    public long fullVersion;

    public abstract void loadManifest(final String path) throws IOException;

    public void parseManifest(String path, String filename) throws IOException
    {
        // All three are reset to 0 first, so a version the file does not contain reads as 0.
        this.typeDVersion = 0;
        this.typeAVersion = 0;
        this.fullVersion = 0;

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            path = path + File.separator + filename;

            try (FileReader reader = new FileReader(path))
            {

            parser.setInput(reader);
            int eventType = parser.getEventType();
            String text;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String name = parser.getName();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // When an element occurs more than once, the last one read wins.
                        if ("FullVersion".equals(name)){
                            // nextText leaves the parser on the END_TAG, so the next() call below
                            // moves on past this element.
                            this.fullVersion = FirmwareVersion.parseVersion(parser.nextText());
                        }else if ("File".equals(name)) {
                            text = parser.getAttributeValue(null, "type");
                            if("A".equals(text)){
                                this.typeAVersion = FirmwareVersion.parseVersion(parser.getAttributeValue(null, "version"));
                            }else if("D".equals(text)){
                                this.typeDVersion = FirmwareVersion.parseVersion(parser.getAttributeValue(null, "version"));
                            }
                        }
                        break;
                        default:
                            break;
                }
                eventType = parser.next();
            }
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }
}
