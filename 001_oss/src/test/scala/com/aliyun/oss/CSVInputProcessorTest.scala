package com.aliyun.oss

import com.aliyun.oss.model.CSVFormat
import org.junit.Assert._
import org.junit.Test

class CSVInputProcessorTest {

  @Test
  def columnsGoByIndexUnlessHeaderIsUsed(): Unit = {
    val modes = CSVFormat.Header.values.toList
    assertEquals(List(true, true, false), modes.map(h => Utils.getProcessors(Map("oss.input.csv.header" -> h.name))._1.convertColumnToIdx))
  }
}
