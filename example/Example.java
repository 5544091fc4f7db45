import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.LocatorInfo;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.xerces.Xerces2Validator;

import java.io.File;
import java.io.Reader;

/**
 * Validates a document (by default example/note.xml) with Xerces2Validator, every check on, and
 * prints each reported problem as line:column: message.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String url = new File(args.length > 0 ? args[0] : "example/note.xml").toURI().toString();
		ErrorCallback errors = new ErrorCallback() {
			public void error(int level, String message, LocatorInfo where) {
				System.out.println(where.getLineNumber() + ":" + where.getColumnNumber() + ": "
					+ message);
			}
		};
		ResourceWatcherCallback watcher = new ResourceWatcherCallback() {
			public void watchResource(String uri) {
			}
		};
		// The editor's reader factory decodes the file as an XML entity.
		Reader reader = PluginFactoryExtension.getFactory().createReader(url);
		try {
			new Xerces2Validator().validate(reader, errors, null, null, url, null, null, true,
				watcher);
		} finally {
			reader.close();
		}
	}
}
