/*
 * Resolves app resources by name through Resources.getIdentifier against the context's package
 * name, where 0 means the name was not found. The string and raw-stream helpers turn that 0 into
 * null. Declare-styleable data is read from the generated R$styleable class by reflection, and
 * file helpers delegate to FileStorage. readXmlToJSON drives a SAX handler that builds a
 * JSONObject tree on a stack while elements open and close.
 */
package com.galvivo.ui

import android.content.Context
import com.prilerex.hivecore.FileStorage
import com.prilerex.hivecore.Logger
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import javax.xml.parsers.SAXParserFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

object Resource {

    fun getAnimId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "anim", context.packageName)
    }

    fun getDrawableId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun getViewId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "id", context.packageName)
    }

    fun getLayoutId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "layout", context.packageName)
    }

    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    fun getDimenId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "dimen", context.packageName)
    }

    fun getStyleId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "style", context.packageName)
    }

    /**
     * Any theme other than hiveLight, including an unset one, selects the "HiveColorDark" style.
     */
    fun getHiveStyleId(context: Context): Int {
        val name = if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) "HiveColorLight" else "HiveColorDark"
        return context.resources.getIdentifier(name, "style", context.packageName)
    }

    /**
     * The name is resolved in the given context's package, but the size is read through
     * Configuration.getResourceContext(); if that context's resources are null the result is 0.
     */
    fun getDimensionPixelSize(context: Context, name: String): Int {
        val id = getDimenId(context, name)
        return Configuration.getResourceContext().resources?.getDimensionPixelSize(id) ?: 0
    }

    /**
     * Scans the public static fields of the package's R$styleable class for an exact name match,
     * so "Foo" yields the IntArray of attribute ids. Any Throwable, such as a missing class or a
     * failed cast, is swallowed and null is returned.
     */
    fun getResourceDeclareStyleableIntArray(context: Context, name: String): IntArray? {
        try {
            val fields = Class.forName(context.packageName + ".R\$styleable").fields
            for (field in fields) {
                if (field.name == name) {
                    return field.get(null) as IntArray
                }
            }
        } catch (t: Throwable) {
        }
        return null
    }

    /**
     * Maps each index constant's field name to its Int value, for example "Foo_bar" to 0. The
     * result is empty when nothing matches, and it keeps the entries already added if reflection
     * fails partway.
     */
    fun getResourceDeclareStyleableIntIndexArray(context: Context, name: String): HashMap<String, Int> {
        val result = HashMap<String, Int>()
        try {
            val fields = Class.forName(context.packageName + ".R\$styleable").fields
            for (field in fields) {
                // Collects the per-attribute index fields, e.g. for name "Foo" it picks "Foo_bar"
                // but skips "Foo" itself and any other IntArray, such as a styleable "Foo_Inner".
                if (field.name != name && field.name.startsWith(name + "_") && field.type == Int::class.javaPrimitiveType) {
                    result[field.name] = field.get(null) as Int
                }
            }
        } catch (t: Throwable) {
        }
        return result
    }

    /**
     * Same lookup as the two-argument overload, using Configuration.getResourceContext() as the
     * context.
     */
    fun getString(name: String): String? {
        return Configuration.getResourceContext().let { context -> getString(context, name) }
    }

    fun getString(context: Context, name: String): String? {
        val id: Int = getStringId(context, name)
        // Returning null for id 0 avoids the Resources.NotFoundException that getString(0) would
        // throw.
        return if (id <= 0) null else context.resources.getString(id)
    }

    fun getString(context: Context, name: String, vararg obj: Any): String? {
        val id: Int = getStringId(context, name)
        // obj is spread as the format arguments of the string resource.
        return if (id <= 0) null else context.resources.getString(id, *obj)
    }

    fun getColorId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "color", context.packageName)
    }

    fun getColor(context: Context, name: String): Int {
        val id = getColorId(context, name)
        // Unlike getString, the id is not checked here, so an unknown name reaches
        // Resources.getColor as 0.
        return context.resources.getColor(id)
    }

    @JvmOverloads
    fun openRawResource(context: Context, name: String, defType: String = "raw"): InputStream? {
        val id: Int = context.resources.getIdentifier(name, defType, context.packageName)
        return if (id <= 0) null else context.resources.openRawResource(id)
    }

    fun isExistFile(context: Context, fileName: String): Boolean {
        // fileName is resolved relative to the app's private files directory.
        val targetFile = File(context.filesDir, fileName)
        return FileStorage.isExistFile(targetFile)
    }

    fun readFile(input: InputStream?): String? {
        val result: String? = null
        if (input == null) return result

        try {
            // use closes the reader, and with it the input stream, on both success and failure.
            // The whole stream is decoded as UTF-8.
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                return reader.readText()
            }
        } catch (e: Exception) {
            // A read failure is logged and the method falls through to return null.
            Logger.w("[Resource] readFile \ne: ${e.message}")
        }
        return result
    }

    /**
     * A missing file returns null without calling FileStorage.
     */
    fun readFile(sourceFile: File): ByteArray? {
        val result: ByteArray? = null
        if (sourceFile.exists().not()) {
            return result
        }

        return FileStorage.read(sourceFile)
    }

    fun writeFile(targetFile: File, jsonObject: JSONObject): Boolean {
        return writeFile(targetFile, jsonObject.toString())
    }

    fun writeFile(targetFile: File, contents: String): Boolean {
        return FileStorage.write(targetFile, contents.toByteArray())
    }

    /**
     * Any exception, including the one fatalError rethrows on malformed XML, leaves result null.
     */
    fun readXmlToJSON(input: InputStream): JSONObject? {
        var result: JSONObject? = null

        try {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = true
            // 외부 엔티티 해석 차단
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val parser = factory.newSAXParser()
            val jsonContentHandler = SAXJsonParser()
            parser.parse(input, jsonContentHandler)
            result = jsonContentHandler.json
        } catch (e: Exception) {

        }
        return result
    }

    private class SAXJsonParser : DefaultHandler() {

        /**
         * Holds the root object popped in endDocument; before parsing it is an empty object.
         */
        internal var json = JSONObject()

        internal var stack = ArrayList<JSONObject>()

        /**
         * The "@" prefix keeps an attribute such as id apart from a child element <id> under the
         * same parent.
         */
        fun attributeName(name: String): String {
            return "@$name"
        }

        override fun startDocument() {
            // A fresh stack lets one handler parse again. The root object pushed here collects the
            // document element.
            stack = ArrayList()
            stack.add(0, JSONObject())
        }

        override fun endDocument() {
            json = stack.removeAt(0)
        }

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            val newElement = JSONObject()
            if (attributes != null && attributes.length > 0) {
                for (i in 0 until attributes.length) {
                    try {
                        // With a namespace-aware parser, local names drop any prefix, so p:id and
                        // id both become "@id".
                        val name = attributes.getLocalName(i)  // 속성의 이름
                        val attrName = attributeName(name)    // 키 만들기
                        val value = attributes.getValue(i)   // 속성 값 읽어오기
                        newElement.put(attrName, value)      // json 으로 추가
                    } catch (e: JSONException) {
                        Logger.w("[Resource] SAXJsonParser.startElement() \ne: ${e.message}")
                    }
                }
            }
            stack.add(0, newElement)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            // Pops the closing element. Its parent is now at index 0.
            val tmpInfo = stack.removeAt(0)
            var element: Any? = tmpInfo
            try {
                if (tmpInfo.has(TEXTKEY)) {
                    val nodeValue = tmpInfo.getString(TEXTKEY)
                    // Trimming removes every character up to and including a space, so newlines
                    // and tabs between child tags count as empty text.
                    val text = nodeValue.trim { it <= ' ' }
                    // An element whose only content is text collapses to that string. An empty
                    // <b/> has no text key and stays as {}.
                    if (tmpInfo.length() == 1) {
                        element = text
                    } else if (text.isEmpty()) {
                        // Whitespace-only text is dropped when the element also has attributes or
                        // children. Non-empty text is kept untrimmed next to them.
                        tmpInfo.remove(TEXTKEY)
                    }
                }
                val parentInfo = stack[0]
                // The first child with a given name is stored directly. A second one converts the
                // entry into an array holding both, and later ones are appended to it.
                if (parentInfo.has(localName).not()) {
                    parentInfo.put(localName, element)
                } else {
                    val parentElement = parentInfo[localName]
                    if (parentElement is JSONArray) {
                        parentElement.put(element)
                    } else {
                        parentInfo.put(localName, JSONArray())
                        parentInfo.getJSONArray(localName).put(parentElement)
                        parentInfo.getJSONArray(localName).put(element)
                    }
                }
            } catch (e: JSONException) {
                Logger.w("[Resource] SAXJsonParser.endElement() \ne: ${e.message}")
            }
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            val jsonObject = stack[0]
            try {
                // SAX may deliver one text run across several calls, so each chunk is appended to
                // the text already stored.
                val temp = if (jsonObject.has(TEXTKEY)) jsonObject.getString(TEXTKEY) else ""
                jsonObject.put(TEXTKEY, temp + ch?.let { String(it, start, length) })
            } catch (e: JSONException) {
                Logger.w("[Resource] SAXJsonParser.characters() \ne: ${e.message}")
            }
        }

        @Throws(SAXException::class)
        override fun warning(e: SAXParseException) {
            println("warning  e=" + e.message)
        }

        @Throws(SAXException::class)
        override fun error(e: SAXParseException) {
            System.err.println("error  e=" + e.message)
        }

        @Throws(SAXException::class)
        override fun fatalError(e: SAXParseException) {
            System.err.println("fatalError  e=" + e.message)
            // Rethrowing stops the parse, so readXmlToJSON returns null instead of a partial tree.
            throw e
        }

        companion object {
            /**
             * The key under which an element's character data accumulates until endElement decides
             * its final form.
             */
            internal val TEXTKEY = "_text"
        }
    }
}
