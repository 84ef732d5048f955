/*
 * Checks that Utils.getProcessors turns options into CSV input and output serializations, with
 * defaults when a key is absent, and that it rejects an unsupported data format and an unknown
 * header name.
 */
package com.aliyun.oss

import org.junit.Assert._
import org.junit.Test

class UtilsTest {

  @Test
  def defaultsAndOptionsReachBothSerializations(): Unit = {
    val (input, output) = Utils.getProcessors(Map[String, String]())
    val in = input.getInputSerialization.getCsvInputFormat
    val out = output.getOutputSerialization.getCsvOutputFormat
    // Defaults when no option is given: no header, newline records, comma fields, '#' comments and
    // '"' quotes.
    assertEquals(List("None", "\n", ',', '#', '"', "\n", ',', '"'), List(in.getHeaderInfo, in.getRecordDelimiter,
      in.getFieldDelimiter, in.getCommentChar, in.getQuoteChar, out.getRecordDelimiter, out.getFieldDelimiter, out.getQuoteChar))

    // Every input and output CSV key is set to a non-default value, to show that each key reaches
    // its own serialization field.
    val (input2, output2) = Utils.getProcessors(Map("oss.data.format" -> "CSV", "oss.input.csv.header" -> "Use",
      "oss.input.csv.recordDelimiter" -> "\r\n", "oss.input.csv.fieldDelimiter" -> ";", "oss.input.csv.commentChar" -> "%",
      "oss.input.csv.quoteChar" -> "'", "oss.output.csv.recordDelimiter" -> "\r", "oss.output.csv.fieldDelimiter" -> "|",
      "oss.output.csv.quoteChar" -> "`"))
    val in2 = input2.getInputSerialization.getCsvInputFormat
    val out2 = output2.getOutputSerialization.getCsvOutputFormat
    assertEquals(List("Use", "\r\n", ';', '%', '\'', "\r", '|', '`'), List(in2.getHeaderInfo, in2.getRecordDelimiter,
      in2.getFieldDelimiter, in2.getCommentChar, in2.getQuoteChar, out2.getRecordDelimiter, out2.getFieldDelimiter, out2.getQuoteChar))
  }

  @Test
  def formatOtherThanCsvIsRejected(): Unit = {
    try {
      Utils.getProcessors(Map("oss.data.format" -> "json"))
      fail("json was accepted")
    } catch {
      // The message carries the rejected format name as it was given.
      case e: Exception => assertEquals("Data format json does not support now", e.getMessage)
    }
  }

  @Test(expected = classOf[IllegalArgumentException])
  def headerThatIsNoHeaderConstantThrows(): Unit = {
    // Header names are case-sensitive: "Use" is accepted in the test above, but "use" throws.
    Utils.getProcessors(Map("oss.input.csv.header" -> "use"))
  }
}
