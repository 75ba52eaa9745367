/*
 * ORMLite persister that stores an attachment array as a single long-string column holding Gson
 * JSON and parses it back when a row is read.
 */
package com.fendenia.eblagh.service;

import android.util.Log;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

public class JsonDataTypes {

    public static class AttachmentListType extends BaseDataType {

        /**
         * ORMLite obtains a persister class through its static getSingleton() method, which here
         * returns this one shared instance.
         */
        private final static AttachmentListType INSTANCE = new AttachmentListType();

        public static AttachmentListType getSingleton() {
            return INSTANCE;
        }

        protected AttachmentListType() {
            super(SqlType.LONG_STRING, new Class<?>[0]);
        }

        private Attachment[] parseAttachments(String sqlStr) {
            Attachment[] result;
            try {
                result = Service.getGson().fromJson(sqlStr, Attachment[].class);
            } catch (Exception ex) {
                // Bad JSON is logged and becomes a null array, so one corrupt row does not make
                // the whole query fail.
                Log.e(this.getClass().getSimpleName(), "parsing failed", ex);
                result = null;
            }
            return result;
        }

        @Override
        public Attachment[] parseDefaultString(FieldType fieldType, String defaultStr) {
            return parseAttachments(defaultStr);
        }

        @Override
        public String resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
            // The raw column text is passed on unparsed; sqlArgToJava then turns it into the
            // array.
            return results.getString(columnPos);
        }

        @Override
        public Attachment[] sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
            return parseAttachments(sqlArg.toString());
        }

        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
            // A null array is stored as SQL NULL rather than as Gson's text "null".
            return javaObject != null ? Service.getGson().toJson(javaObject) : null;
        }

    }

}
