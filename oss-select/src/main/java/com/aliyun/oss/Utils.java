/*
 * Reads string options from a Scala map and builds the input and output processors for the
 * requested data format. getOrElse supplies defaults for absent keys. getProcessors builds CSV
 * input and output serializations from the oss.input.csv.* and oss.output.csv.* options, and any
 * format other than CSV is rejected with an exception.
 */
package com.aliyun.oss;

import com.aliyun.oss.model.CSVFormat;
import com.aliyun.oss.model.InputSerialization;
import com.aliyun.oss.model.OutputSerialization;

import scala.Tuple2;
import scala.collection.immutable.Map;

public class Utils {
    public static String getOrElse(Map<String, String> parameters, String key, String defaultValue) {
        // Scala Map.get returns an Option, and an empty Option means the key is absent, so a key
        // that is present with an empty string value is returned as it is.
        if (parameters.get(key).isEmpty()) {
            return defaultValue;
        } else {
            return parameters.get(key).get();
        }
    }

    public static Tuple2<InputProcessor, OutputProcessor> getProcessors(Map<String, String> parameters) throws Exception {
        String dataFormat = getOrElse(parameters, "oss.data.format", "csv");

        if (dataFormat.equalsIgnoreCase(DataFormat.CSV.name())) {

            // The header value must match a CSVFormat.Header constant name exactly, e.g. None or
            // Use, or valueOf throws IllegalArgumentException.
            String inputHeader = getOrElse(parameters, "oss.input.csv.header", CSVFormat.Header.None.name());
            String inputRecordDelimiter = getOrElse(parameters, "oss.input.csv.recordDelimiter", "\n");
            String inputFieldDelimiter = getOrElse(parameters, "oss.input.csv.fieldDelimiter", ",");
            String inputCommentChar = getOrElse(parameters, "oss.input.csv.commentChar", "#");
            String inputQuoteChar = getOrElse(parameters, "oss.input.csv.quoteChar", "\"");

            // Output options cover only the delimiters and the quote, and no header or comment
            // char is set for the output format.
            String outputRecordDelimiter = getOrElse(parameters, "oss.output.csv.recordDelimiter", "\n");
            String outputFieldDelimiter = getOrElse(parameters, "oss.output.csv.fieldDelimiter", ",");
            String outputQuoteChar = getOrElse(parameters, "oss.output.csv.quoteChar", "\"");

            return new Tuple2<>(
                    new CSVInputProcessor(new InputSerialization().
                            withCsvInputFormat(new CSVFormat().
                                    withHeaderInfo(CSVFormat.Header.valueOf(inputHeader)).
                                    withRecordDelimiter(inputRecordDelimiter).
                                    withFieldDelimiter(inputFieldDelimiter).
                                    withCommentChar(inputCommentChar).
                                    withQuoteChar(inputQuoteChar))),
                    new CSVOutputProcessor(new OutputSerialization().
                            withCsvOutputFormat(new CSVFormat().
                                    withRecordDelimiter(outputRecordDelimiter).
                                    withFieldDelimiter(outputFieldDelimiter).
                                    withQuoteChar(outputQuoteChar))));
        } else {
            throw new Exception("Data format " + dataFormat + " does not support now");
        }
    }

}
