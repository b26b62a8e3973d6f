/*
 * Checks the OverpassClient helpers that need no network: the Overpass QL built for an area id or
 * a bounding box, parsing of the elements array in the JSON reply, and detection of a runtime
 * error in the reply's remark.
 */
package com.evtalio.core.osm

import com.evtalio.core.model.NicheTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OverpassClientTest {

    private val client = OverpassClient(contactEmail = "t@test.invalid")
    private val tags = listOf(NicheTag("amenity", "dentist"), NicheTag("healthcare", "dentist"))

    @Test
    fun areaAndBboxQueriesCarryEveryTagAndTheLimit() {
        // Each tag gets its own nwr statement against the area, and the limit goes into the final
        // out line.
        val area = client.buildQuery(3_600_000_001L, tags, 50)
        assertTrue(area.trimStart().startsWith("[out:json][timeout:90];"))
        assertTrue(area.contains("area(3600000001)->.a;"))
        assertTrue(area.contains("""nwr["amenity"="dentist"](area.a);"""))
        assertTrue(area.contains("""nwr["healthcare"="dentist"](area.a);"""))
        assertTrue(area.trimEnd().endsWith("out tags center 50;"))

        // The bounding box is given as south, west, north, east, the order Overpass expects, and
        // without a limit argument the query ends with 200.
        val bbox = client.buildBboxQuery(listOf(24.7, 66.9, 25.0, 67.2), tags)
        assertTrue(bbox.contains("""nwr["amenity"="dentist"](24.7,66.9,25.0,67.2);"""))
        assertTrue(bbox.trimEnd().endsWith("out tags center 200;"))
    }

    @Test
    fun parseTakesNodeCoordinatesOrWayCentreAndDropsElementsWithoutId() {
        // Nodes carry lat and lon directly and ways only a center; the numeric tag value 3 is kept
        // as text, and the element without an id is dropped.
        val els = client.parseElements(
            """{"elements":[
              {"type":"node","id":1,"lat":24.9,"lon":67.0,"tags":{"name":"A","level":3}},
              {"type":"way","id":2,"center":{"lat":24.8,"lon":67.1}},
              {"type":"node","tags":{"name":"no id"}}]}""",
        )
        assertEquals(listOf("node/1", "way/2"), els.map { it.sourceId() })
        assertEquals(67.0, els[0].lon!!, 0.0)
        assertEquals("3", els[0].tags["level"])
        assertEquals(24.8, els[1].lat!!, 0.0)
        assertTrue(els[1].tags.isEmpty())
        // A body with no elements array yields an empty list.
        assertTrue(client.parseElements("{}").isEmpty())
    }

    @Test
    fun onlyAnErrorRemarkCountsAsRuntimeFailure() {
        assertEquals(
            "runtime error: Query timed out",
            client.runtimeRemark("""{"elements":[],"remark":"runtime error: Query timed out"}"""),
        )
        // Only an error remark is reported; an ordinary remark or unparsable text gives null
        // instead of throwing.
        assertNull(client.runtimeRemark("""{"elements":[],"remark":"note"}"""))
        assertNull(client.runtimeRemark("not json"))
    }
}
