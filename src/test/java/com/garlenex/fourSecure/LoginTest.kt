package com.garlenex.fourSecure

import com.garlenex.fourSecure.TestApp.login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun loginReachesMainScreen() {
        val main = login()
        assertEquals("demo", GlobalInfo.sUserID)
        assertTrue(GlobalInfo.sToken.isNotEmpty())
        assertTrue(!main.isFinishing)
    }
}
