package com.zentetix.framework;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Parser for JavaScript Object Notation data
 */
public class JSONParser {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static JSONParser instance;

    private JSONParser() {
    }

    /**
     * Parses a Json data coming from an inputstream into a given model
     *
     * @param is            The inputstream retrieving Json data
     * @param classOfObject The class representing the destination Java model
     * @return An instance of given classOfObject
     */
    public <T> Object parse(InputStream is, Class<T> classOfObject) {

        Object obj = null;

        if (is == null)
            return null;


        // When the target class's simple name is "String", the raw text is returned without JSON
        // parsing.
        if (classOfObject.getSimpleName().compareToIgnoreCase(
                String.class.getSimpleName()) == 0) {
            obj = Utils.inputStreamToString(is);
            try {
                is.close();
            } catch (IOException e) {
                Logger.logD(JSONParser.class.getSimpleName(), e);
            }
        } else {
            InputStreamReader isr = new InputStreamReader(is);
            Gson parser = new Gson();

            try {

                // Syntax and I/O errors are printed and swallowed, and the method then returns
                // null.
                obj = parser.fromJson(isr, classOfObject);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonIOException e) {
                e.printStackTrace();
            }

            try {
                isr.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return obj;
    }

    /**
     * Null or empty input gives null. Gson errors are logged and also give null.
     */
    public <T> Object parse(String inString, Class<T> classOfObject) {

        Object obj = null;

        if (inString == null || inString.length() == 0)
            return null;

        Gson parser = new Gson();

        try {
            obj = parser.fromJson(inString, classOfObject);
        } catch (JsonSyntaxException e) {
            Logger.logD(JSONParser.class.getSimpleName(), e);
        } catch (JsonIOException e) {
            Logger.logD(JSONParser.class.getSimpleName(), e);
        }

        return obj;
    }

    /**
     * @return The parser instance
     */
    public static JSONParser getInstance() {

        if (instance == null)
            instance = new JSONParser();

        return instance;
    }

    /**
     * Listener notified when parsing completes
     */
    public interface OnParsingListener {
        /**
         * Triggered when parsing is completed
         *
         * @param result 		  The result Object
         * @param classOfObject   The Class representing the destination Java model
         */
        public <T> void onParsingComplete(Object result, Class<T> classOfObject);
    }

}
