/*
 * Feeds CSV text to the output processor under one- and two-character record delimiters and checks
 * quoting, empty fields, multibyte text and rejection of malformed input.
 */
package com.aliyun.oss

import java.io.ByteArrayInputStream

import org.junit.Assert._
import org.junit.Test

class CSVOutputProcessorTest {

  /**
   * Reads rows until eof and checks that nextRow's return value always matches eof right after the
   * call. The column array is reused, so each row is copied with toList.
   */
  private def rows(recordDelimiter: String, text: String): List[List[String]] = {
    val output = Utils.getProcessors(Map("oss.output.csv.recordDelimiter" -> recordDelimiter))._2
    output.setSource(new ByteArrayInputStream(text.getBytes("UTF-8")))
    val columns = new Array[String](3)
    var read = List[List[String]]()
    while (!output.eof()) {
      val end = output.nextRow(columns)
      read :+= columns.toList
      assertEquals(end, output.eof())
    }
    read
  }

  @Test
  def rowsWithOneCharRecordDelimiter(): Unit = {
    assertEquals(List(List("a", "b,c", "say \"hi\""), List("d", "", "café 東京")),
      rows("\n", "a,\"b,c\",\"say \"\"hi\"\"\"\nd,,café 東京\n"))
  }

  @Test
  def rowsWithTwoCharRecordDelimiter(): Unit = {
    assertEquals(List(List("a", "b\r", "c\nd"), List("e", "f\"g", "h,i")),
      rows("\r\n", "a,b\r,c\nd\r\ne,\"f\"\"g\",\"h,i\"\r\n"))
  }

  @Test
  def invalidCsvIsRejected(): Unit = {
    // Each malformed text must fail with the same message under both delimiters.
    for (delimiter <- List("\n", "\r\n"); text <- List("a\"b,c,d\n", "\"ab", "\"a\"b,c,d\n")) {
      try {
        rows(delimiter, text)
        fail("accepted " + text)
      } catch {
        case e: Exception => assertEquals("invalid csv found", e.getMessage)
      }
    }
  }
}
