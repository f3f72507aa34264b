/*
 * Checks how links are sorted into platforms by Type.getTypeByPattern, using sample links for each
 * platform and a set that must match none. It also checks that each type's tab label is its name
 * in another letter case.
 */
package com.torravel.snaptik

import com.torravel.snaptik.Constant.Type
import org.junit.Assert.assertEquals
import org.junit.Test

class ConstantTest {
    @Test
    fun linksAreMatchedToTheirPlatform() {
        // A profile page, a plain file on another host, text before a link and an empty string all
        // give null. So a match must start at the link and name a video or post. Each failure
        // message is the link itself.
        mapOf(
            "https://www.tiktok.com/@dancer_ann/video/7100000000000000001" to Type.TIKTOK,
            "https://vm.tiktok.com/ZMabc123/" to Type.TIKTOK,
            "https://www.instagram.com/reel/AbC123/" to Type.INSTAGRAM,
            "https://instagram.com/p/XyZ789/?igshid=1" to Type.INSTAGRAM,
            "https://www.facebook.com/watch/?v=1234567890" to Type.FACEBOOK,
            "https://fb.watch/abcDEF/" to Type.FACEBOOK,
            "https://twitter.com/skater_sam/status/1500000000000000001" to Type.TWITTER,
            "https://x.com/skater_sam/status/1500000000000000001?s=20" to Type.TWITTER,
            "https://www.instagram.com/wave_rider/" to null,
            "https://twitter.com/skater_sam" to null,
            "https://example.com/video.mp4" to null,
            "look https://www.tiktok.com/@a/video/1" to null,
            "" to null
        ).forEach { (link, type) -> assertEquals(link, type, Type.getTypeByPattern(link)) }
    }

    @Test
    fun tabLabelsSpellTheTypeNames() {
        // The label may differ from the enum name only in letter case.
        Type.values().forEach { assertEquals(it.name, it.nameCapitalize.uppercase()) }
    }
}
