/*
 * Groups static helpers for an Android app: resource id lookups by name, localized strings, locale
 * switching, whole-file reads and writes, copying and comparing assets, and converting XML into
 * JSON. Lookups go through Resources.getIdentifier in the app's own package, which yields 0 when
 * no resource matches, so callers treat a non-positive id as missing. The file helpers catch their
 * own exceptions, close their streams in finally blocks and report failure as null or false.
 * readXmlToJSON drives a SAX parser with a private handler that builds nested JSONObjects on a
 * stack as elements open and close.
 */
package com.galvivo.base;

import android.content.Context;
import android.content.res.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Resource {
	
	/**
	 * Check Resource Utils
	 */
	public static int getAnimId(Context context, String name) {
		// Returns 0 when no anim resource has that name; the lookups for the other resource types
		// below follow the same rule.
		return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}
	
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	
	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
	
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}
	
	/**
	 * String Resource Utils
	 */
	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
	
	/**
	 * Returns null instead of throwing when the name is not a string resource.
	 */
	public static String getString(Context context, String name) {
		int id = getStringId(context, name);
		if (id <= 0) return null;
		return context.getResources().getString(id);
	}
	
	/**
	 * obj supplies the format arguments, which are filled into the string the way
	 * Resources.getString(int, Object...) does.
	 */
	public static String getString(Context context, String name, Object... obj) {
		int id = getStringId(context, name);
		if (id <= 0) return null;
		return context.getResources().getString(id, obj);
	}
	
	public static void updateLocale(Context context, Locale locale) {
		Logger.i("updateLocale : "+locale.toString() +", locale.getCountry() : "+locale.getCountry() +", locale.getLanguage() : "+locale.getLanguage());
		
		// Works on a copy of the current configuration, then writes it back into this context's
		// Resources so that later lookups through them use the new locale.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.locale = locale;
		context.getResources().updateConfiguration(configuration, null);
	}
	
	/**
	 * File Access Utils
	 */
	public static InputStream openRawResource(Context context, String name) {
		return openRawResource(context, name, "raw");
	}
	
	/**
	 * defType selects the resource type, such as raw. Returns null for unknown names; otherwise it
	 * returns an open stream that the caller must close.
	 */
	public static InputStream openRawResource(Context context, String name, String defType) {
		int resourceId = context.getResources().getIdentifier(name, defType, context.getPackageName());
		if (resourceId <= 0) return null;
		return context.getResources().openRawResource(resourceId);
	}
	
	
	/**
	 * True only for an existing file, not a directory, at that path under the app's private files
	 * directory.
	 */
	public static Boolean isExistFile(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		if ( null != file && file.exists() == true && !file.isDirectory()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for a null stream or on a read error, and closes any stream it was given.
	 */
	public static String readFile(InputStream is) {
		String result = null;
		if(null == is) return null;
		
		ByteArrayOutputStream sbTargetContent = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];

		try {
			int count;
			// Bytes are collected whole and decoded once with the platform charset, so a multibyte
			// character is never split across chunks.
			while ((count = is.read(buffer)) >= 0) {
				sbTargetContent.write(buffer, 0, count);
			}
			result = sbTargetContent.toString();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (null != is) {
					is.close();
				}
			} catch (Exception e) {

			}
		}

		return result;
	}

	/**
	 * Returns null when the file does not exist or cannot be read; otherwise the whole content
	 * decoded with the platform charset.
	 */
	public static String readFile(File sourceFile) {
		String result = null;

		if (sourceFile.exists() == true) {
			ByteArrayOutputStream sbTargetContent = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			FileInputStream fis = null;

			try {
				int count;
				fis = new FileInputStream(sourceFile);
				while ((count = fis.read(buffer)) >= 0) {
					sbTargetContent.write(buffer, 0, count);
				}
				result = sbTargetContent.toString();

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				try {
					if (null != fis) {
						fis.close();
					}
				} catch (Exception e) {

				}
			}
		}
		return result;
	}

	/**
	 * Writes the compact JSONObject.toString() form, without indentation.
	 */
	public static Boolean writeFile(File targetFile, JSONObject jsonObject) {
		String jsonString = jsonObject.toString();
		return writeFile(targetFile, jsonString);
	}

	/**
	 * Replaces any existing content with the UTF-8 bytes of contents; returns true only after the
	 * writer was flushed without error.
	 */
	public static Boolean writeFile(File targetFile, String contents) {
		Boolean result = false;

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(targetFile);

			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(contents);
			osw.flush();
			result = true;

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (null != fos) {
					fos.close();
				}
			} catch (Exception e) {

			}
		}

		return result;
	}
	
	/**
	 * Reads an asset from the APK by path and returns null if it is missing or unreadable.
	 */
	public static String readFileFromAssets(Context context, String sourceFilePath) {
		String result = null;
		
		byte[] buffer = new byte[8192];
		InputStream sourceInputStream = null;
		
		try {
			sourceInputStream = context.getAssets().open(sourceFilePath);
			
			ByteArrayOutputStream sbContent = new ByteArrayOutputStream();
			
			int count;
			while ((count = sourceInputStream.read(buffer)) >= 0) {
				sbContent.write(buffer, 0, count);
			}

			sourceInputStream.close();
			// Clearing the reference after the close keeps the finally block from closing the
			// stream a second time.
			sourceInputStream = null;
			
			result = sbContent.toString();
			
		} 
		catch(Exception e){
			e.printStackTrace();
		} 
		finally {
			try { 
				if (null != sourceInputStream) { 
					sourceInputStream.close(); 
				} 
			} 
			catch (Exception e) { 
				
			}
		}

		return result;
	}
	
	/**
	 * Both paths are asset paths. The result is false when either one cannot be read, so two
	 * missing assets never count as equal.
	 */
	public static Boolean compareFileFromAssets(Context context, String sourceFilePath, String targetFilePath) {
		Boolean result = false;
		
		String sourceContent = readFileFromAssets(context, sourceFilePath);
		String targetContent = readFileFromAssets(context, targetFilePath);
		
		if(null != sourceContent 
			&& null != targetContent){
			if(sourceContent.equals(targetContent)) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Copies an asset into the app's files directory, creating missing parent folders and
	 * overwriting an existing target; returns true only when every byte was written.
	 */
	public static Boolean copyFileFromAssets(Context context, String sourceFilePath, String targetFilePath) {
		Boolean result = false;

		byte[] buffer = new byte[8192];
		InputStream sourceInputStream = null;
		FileOutputStream fileOutputStream = null;
		
		try {
			sourceInputStream = context.getAssets().open(sourceFilePath);

			File targetFile = new File(context.getFilesDir(), targetFilePath);
			if ( false == targetFile.exists() ) {
				targetFile.getParentFile().mkdirs();
			}
			fileOutputStream = new FileOutputStream(targetFile);
			
			int count;
			while ((count = sourceInputStream.read(buffer)) >= 0) {
				fileOutputStream.write(buffer, 0, count);
			}
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			try { 
				if (null != fileOutputStream) { 
					fileOutputStream.close(); 
				} 
			} catch (Exception e) {  }
			
			try { 
				if (null != sourceInputStream) { 
					sourceInputStream.close(); 
				} 
			} catch (Exception e) {  }
		}
		
		return result;
	}
	
	/**
	 * Returns null when parsing fails for any reason, including a fatal error rethrown by the
	 * handler. Namespace awareness makes SAX supply localName, which the handler uses as JSON
	 * keys, so element prefixes do not appear in them.
	 */
	public static JSONObject readXmlToJSON(InputStream is) {
		JSONObject jsonObject = null;
		
		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			SAXJsonParser saxJsonParser = new SAXJsonParser();
			saxParser.parse(is, saxJsonParser);
			jsonObject = saxJsonParser.getJson();
		} catch (Exception e) {
			// Nothing
		}
		
		return jsonObject;
	}
	
	
	/**
	 * XML Parsing Utils
	 */
	private static class SAXJsonParser extends DefaultHandler {
		// JSON
		List<JSONObject> stack;
		/**
		 * stack holds the object of each open element, innermost at index 0, with the document
		 * wrapper at the far end; endDocument moves that wrapper into result.
		 */
		JSONObject result;
		/**
		 * Key under which an element's character data builds up.
		 */
		static final String TEXTKEY = "_text";

		public SAXJsonParser() {
		}

		public JSONObject getJson() {
			return result;
		}

		public String attributeName(String name) {
			// override to decorate attribute names.
			return "@" + name;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// external entities are never loaded
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() throws SAXException {
			stack = new ArrayList<JSONObject>();
			// The wrapper pushed here takes the root element under its name, so <a/> yields
			// {"a":{}}.
			stack.add(0, new JSONObject());
		}

		@Override
		public void endDocument() throws SAXException {
			// the "work left on the stack" is the parse result:
			result = stack.remove(0);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Pushed on top, so text and child elements attach to this object until endElement
			// pops it.
			JSONObject work = new JSONObject();
			// add attributes as "@name" string entries.
			for (int ix = 0; ix < attributes.getLength(); ix++) {
				String name = attributes.getLocalName(ix);
				String attrName = attributeName(name);
				String attrValue = attributes.getValue(ix);
				try {
					work.put(attrName, attrValue);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			stack.add(0, work);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Example: <a x="1">hi</a> becomes {"@x":"1","_text":"hi"} under key a, while
			// <b>hi</b> collapses to the string "hi".
			JSONObject pop = stack.remove(0);
			try {
				// with no attributes, no element children, the element is
				// just represented by its text string.

				// if the element had attributes OR child elements, then it is
				// represented by an object, with its text in the "_text" field:

				Object o = pop; // the element object by default
				if (pop.has(TEXTKEY)) {
					String value = pop.getString(TEXTKEY).trim();
					// If text is the only key, the element collapses to its trimmed text.
					// Otherwise text that is only whitespace, such as line breaks between child
					// elements, is removed, while other text stays untrimmed beside the remaining
					// keys.
					if (pop.length() == 1) {
						// just the _text attribute, substitute that _text
						// element alone:
						o = value;
					} else if (value == null || value.length() == 0) {
						// omit the empty text.
						pop.remove(TEXTKEY);
					}
				}

				// the object is ready to be COMBINED with the information in
				// the stack
				JSONObject top = stack.get(0);
				// Repeated sibling names become an array in document order, so
				// <r><i>1</i><i>2</i></r> gives r = {"i":["1","2"]}. A single child stays a plain
				// value, so readers must accept both shapes.
				if (!top.has(localName)) {
					top.put(localName, o); // first occurrence of this element
				} else {
					// more than one 'child' for this element. Must make it an
					// array.
					Object work = top.get(localName);
					if (work instanceof JSONArray) {
						// and exists: just add this one too
						JSONArray ja2 = (JSONArray) work;
						ja2.put(o);
					} else {
						// and this is the second instance encountered:
						top.put(localName, new JSONArray());
						top.getJSONArray(localName).put(work);
						top.getJSONArray(localName).put(o);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

			// SAX may deliver one run of text over several calls, so each piece is appended to any
			// text already stored on the innermost open element.
			JSONObject top = stack.get(0);
			try {
				top.put(TEXTKEY, (top.has(TEXTKEY) ? top.getString(TEXTKEY) : "") + new String(ch, start, length));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// - - - - - error handling
		@Override
		public void warning(SAXParseException e) throws SAXException {
			System.out.println("warning  e=" + e.getMessage());
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			System.err.println("error  e=" + e.getMessage());
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			// Rethrowing stops the parse; warning and error only print and let parsing go on.
			System.err.println("fatalError  e=" + e.getMessage());
			// rethrow:
			throw e;
		}
	}
}
