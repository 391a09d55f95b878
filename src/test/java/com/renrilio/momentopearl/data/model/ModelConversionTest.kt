/*
 * Pins how raw backend JSON, parsed with plain Gson, becomes the app's models. It covers
 * RecordType lookup by its type string, the success and ownership flags of ResponseEnvelope, and
 * which items SharedGemList and GemShareInfo keep. No Android runtime is involved, so this runs as
 * a plain JUnit test.
 */
package com.renrilio.momentopearl.data.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrilio.momentopearl.data.model.gem.GemShareInfo
import com.renrilio.momentopearl.data.model.gem.SharedGemList
import com.renrilio.momentopearl.data.model.raw.RawGem
import com.renrilio.momentopearl.data.model.raw.RawSharedGemList
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelConversionTest {

    private val gson = Gson()

    @Test
    fun recordTypeIsFoundByItsTypeString() {
        // Lookup uses the stored type string and is case-sensitive: "link" gives URL, while "URL"
        // and null find nothing.
        assertEquals(RecordType.URL, RecordType.from("link"))
        assertEquals(RecordType.BIBLE, RecordType.from("bible"))
        assertNull(RecordType.from("URL"))
        assertNull(RecordType.from(null))
    }

    @Test
    fun envelopeSucceedsOnlyOnExactStatusAndOwnsOnlyForMe() {
        // A TypeToken keeps the List<String> item type, which a plain class literal would lose to
        // erasure.
        val type = object : TypeToken<ResponseEnvelope<List<String>>>() {}.type
        val ok: ResponseEnvelope<List<String>> =
            gson.fromJson("""{"status":"success","status_name":"","owner":"me","items":["a"]}""", type)
        val other: ResponseEnvelope<List<String>> =
            gson.fromJson("""{"status":"Success","status_name":"bad","owner":"someone","items":[]}""", type)
        // Only the exact lower-case "success" counts as success, and only the owner "me" marks the
        // gem as one's own; statusMessage carries status_name.
        assertTrue(ok.isSuccess)
        assertTrue(ok.isOwnGem)
        assertFalse(other.isSuccess)
        assertFalse(other.isOwnGem)
        assertEquals("bad", other.statusMessage)
    }

    @Test
    fun sharedGemListPutsOwnedFirstAndDropsIncompleteItems() {
        // The owner list holds one good item, one with a blank id and a null; the other list holds
        // one good item and one with an empty name.
        val raw = gson.fromJson(
            """{"owner":[{"gem_id":"g1","gem_name":"One","owner":true,"shared_with":"b@x.y"},
                         {"gem_id":" ","gem_name":"Blank","owner":true,"shared_with":"b@x.y"},
                         null],
                "not_owner":[{"gem_id":"g2","gem_name":"Two","shared_with":"a@x.y"},
                             {"gem_id":"g3","gem_name":"","shared_with":"a@x.y"}]}""",
            RawSharedGemList::class.java)
        val list = SharedGemList.from(raw)!!
        // Only complete items are kept, owned ones first, with isOwner set by the list they came
        // from.
        assertEquals(listOf("g1", "g2"), list.items.map { it.id })
        assertTrue(list.items[0].isOwner)
        assertFalse(list.items[1].isOwner)
        // Both lists null still gives an empty list, while a null raw object gives null.
        assertEquals(0, SharedGemList.from(RawSharedGemList(null, null))!!.items.size)
        assertNull(SharedGemList.from(null))
    }

    @Test
    fun shareInfoNeedsSharingAndAllItsParts() {
        val shared = gson.fromJson(
            """{"gem_id":"g","is_shared":true,"sharing_request_id":"r","sharing_notifications":true,
                "my_ownership":true,"sharing_owner_email":"a@x.y","sharing_slave_email":"b@x.y"}""",
            RawGem::class.java)
        // sharing_request_id becomes the id, and with my_ownership true the peer is the slave
        // address.
        val info = GemShareInfo.from(shared)!!
        assertEquals("r", info.id)
        assertTrue(info.notificationsEnabled)
        assertEquals("b@x.y", info.peerEmail)
        // With the slave address, notifications flag and ownership missing, no share info is made,
        // even though the gem is shared.
        val noPeer = gson.fromJson("""{"gem_id":"g","is_shared":true,"sharing_request_id":"r",
                "sharing_owner_email":"a@x.y"}""", RawGem::class.java)
        assertNull(GemShareInfo.from(noPeer))
    }
}
