package de.mirator.csti.messaging.json

import de.mirator.csti.messaging.format._
import de.mirator.csti.messaging.util.{Error, Success}
import org.junit.Test
import org.junit.Assert._

class JsonTest {

  @Test def parsesIntegersAsLongsAndFractionsAsNumbers(): Unit =
    assertEquals(
      Success(MsgObject(Map("i" -> MsgLong(3), "f" -> MsgNumber(3.5), "a" -> MsgArray(List(MsgTrue, MsgFalse, MsgNull, MsgString("s")))))),
      DefaultJsonParser.parse("""{"i":3,"f":3.5,"a":[true,false,null,"s"]}"""))

  @Test def invalidTextIsAnError(): Unit =
    assertTrue(DefaultJsonParser.parse("""{"a":""").isInstanceOf[Error])

  @Test def stringifyEscapesAndParsesBack(): Unit = {
    val text = "q\"b\\s\n\u0001"
    val json = DefaultJsonRenderer.stringify(MsgArray(Seq(MsgString(text), MsgLong(1), MsgNumber(0.5), MsgObject(Map.empty))))
    assertEquals("[\"q\\\"b\\\\s\\n\\u0001\",1,0.5,{}]", json)
    assertEquals(Success(MsgArray(List(MsgString(text), MsgLong(1), MsgNumber(0.5), MsgObject(Map.empty)))), DefaultJsonParser.parse(json))
  }
}
