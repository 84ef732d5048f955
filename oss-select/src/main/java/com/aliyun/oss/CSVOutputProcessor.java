/*
 * Parses the CSV byte stream returned by an OSS select query into string columns, one row per
 * call, using the quote, field and record delimiters from the output serialization. setSource must
 * be called first: it picks a row processor by record-delimiter length and reads the first byte.
 * The outer class keeps a one-byte lookahead in currentByte that the inner processors read and
 * advance, so each call resumes where the last one stopped, and eof reports whether that lookahead
 * hit the end. Quoted columns may contain delimiters, and a doubled quote stands for one quote
 * character.
 */
package com.aliyun.oss;

import com.aliyun.oss.model.OutputSerialization;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * can be used to process csv object from oss
 */
public class CSVOutputProcessor implements OutputProcessor, Serializable {

    abstract class RowProcessor {
        protected InputStream in;
        RowProcessor(InputStream in) {
            this.in = in;
        }
        /**
         * Fills exactly columns.length columns and does not check separately where a row ends. It
         * returns true as soon as a column ends at the end of the stream, leaving any later slots
         * untouched, and returns false otherwise.
         */
        boolean nextRow(String[] columns) throws Exception{
            for (int i = 0; i < columns.length; i++) {
                StringBuilder sb = new StringBuilder();
                currentByte = nextColumn(sb);
                // Each byte was appended as one char, so the column's bytes are decoded as UTF-8 here.
                columns[i] = new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (currentByte == -1) {
                    return true;
                }
            }
            return false;
        }
        abstract int nextColumn(StringBuilder sb) throws Exception;
    }

    // when recordDelimiter is a single char
    class RowProcessorForSingleRecordDelimiter extends RowProcessor {
        RowProcessorForSingleRecordDelimiter(InputStream in) {
            super(in);
        }
        @Override
        public int nextColumn(StringBuilder sb) throws Exception {
            // A column is quoted only when its first byte is the quote char, and that opening
            // quote is skipped. A quote that appears later in an unquoted column is rejected.
            boolean insideQuote = (currentByte == quoteChar);
            if (insideQuote) {
                currentByte = in.read();
            }
            boolean gotColumn = false;
            while (currentByte != -1 && !gotColumn) {
                // Each byte becomes one char here, and nextRow decodes the column as UTF-8.
                if (currentByte == quoteChar) {
                    if (!insideQuote) {
                        throw new Exception("invalid csv found");
                    } else {
                        int nextByte = in.read();
                        // Inside quotes, two quotes in a row yield one quote. A single quote must
                        // close the column and be followed by a delimiter or the end of the
                        // stream. The byte after the closing quote is consumed here, so the
                        // lookahead resumes past the delimiter.
                        if (nextByte != -1 && nextByte == quoteChar) {
                            sb.append((char) currentByte);
                        } else if (nextByte == -1 || nextByte == fieldDelimiter || nextByte == recordDelimiter[0]) {
                            insideQuote = false;
                            gotColumn = true;
                        } else {
                            throw new Exception("invalid csv found");
                        }
                    }
                } else {
                    // Field and record delimiters end an unquoted column in the same way, and the
                    // read below skips the delimiter.
                    if (currentByte == fieldDelimiter || currentByte == recordDelimiter[0]) {
                        if (!insideQuote) {
                            gotColumn = true;
                        } else {
                            sb.append((char) currentByte);
                        }
                    } else {
                        sb.append((char) currentByte);
                    }
                }
                currentByte = in.read();
            }
            if (insideQuote) {
                throw new Exception("invalid csv found");
            }

            // Returns the lookahead, which is the first byte of the next column, or -1.
            return currentByte;
        }
    }

    // when record delimiter has two chars
    class RowProcessorForTwoRecordDelimiter extends RowProcessor {
        RowProcessorForTwoRecordDelimiter(InputStream in) {
            super(in);
        }

        @Override
        public int nextColumn(StringBuilder sb) throws Exception {
            boolean insideQuote = (currentByte == quoteChar);
            if (insideQuote) {
                currentByte = in.read();
            }
            boolean gotColumn = false;
            // len tracks sb's length so the last appended char can be checked.
            int len = 0;
            while (currentByte != -1 && !gotColumn) {
                if (currentByte == quoteChar) {
                    if (!insideQuote) {
                        throw new Exception("invalid csv found");
                    } else {
                        int nextByte = in.read();
                        if (nextByte != -1 && nextByte == quoteChar) {
                            sb.append((char) currentByte);
                            len++;
                        } else if (nextByte == -1 || nextByte == fieldDelimiter || (nextByte == recordDelimiter[0] && in.read() == recordDelimiter[1])) {
                            insideQuote = false;
                            gotColumn = true;
                        } else {
                            throw new Exception("invalid csv found");
                        }
                    }
                } else {
                    // An unquoted column ends on the second record-delimiter char only when the
                    // char just appended is the first one. With CR LF as the delimiter, "a" then
                    // CR then LF drops the CR and ends the column, while a lone LF is kept as
                    // data.
                    if (currentByte == fieldDelimiter || currentByte == recordDelimiter[1]) {
                        if (!insideQuote) {
                            if (currentByte == recordDelimiter[1]) {
                                if (len > 0 && sb.charAt(len - 1) == recordDelimiter[0]) {
                                    sb.deleteCharAt(len - 1);
                                    gotColumn = true;
                                } else {
                                    sb.append((char) currentByte);
                                    len++;
                                }
                            } else {
                                gotColumn = true;
                            }
                        } else {
                            sb.append((char) currentByte);
                            len++;
                        }
                    } else {
                        sb.append((char) currentByte);
                        len++;
                    }
                }
                currentByte = in.read();
            }
            if (insideQuote) {
                throw new Exception("invalid csv found");
            }
            return currentByte;
        }
    }

    private OutputSerialization outputSerialization;

    /**
     * Lookahead byte shared with the row processors; -1 marks the end of the stream.
     */
    private int currentByte;
    private char quoteChar;
    private char fieldDelimiter;
    /**
     * A one-char delimiter selects the single-char processor. Any other length uses the two-char
     * one, which reads only the first two chars.
     */
    private char[] recordDelimiter;

    RowProcessor rowProcessor;

    /**
     * Only single chars are kept for the quote and field delimiter, and no input is read until
     * setSource.
     */
    public CSVOutputProcessor(OutputSerialization outputSerialization) {
        this.outputSerialization = outputSerialization;
        this.quoteChar = outputSerialization.getCsvOutputFormat().getQuoteChar();
        this.fieldDelimiter = outputSerialization.getCsvOutputFormat().getFieldDelimiter();
        this.recordDelimiter = outputSerialization.getCsvOutputFormat().getRecordDelimiter().toCharArray();
    }

    public void setSource(InputStream in) throws Exception {
        if (recordDelimiter.length == 1) {
            rowProcessor = new RowProcessorForSingleRecordDelimiter(in);
        } else {
            rowProcessor = new RowProcessorForTwoRecordDelimiter(in);
        }
        // Reads the first byte so the first nextColumn can see whether the column opens with a
        // quote.
        currentByte = in.read();
    }

    public boolean nextRow(String[] columns) throws Exception {
        return rowProcessor.nextRow(columns);
    }

    public OutputSerialization getOutputSerialization() {
        return outputSerialization;
    }

    public boolean eof() {
        return currentByte == -1;
    }
}
