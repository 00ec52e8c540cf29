/*
 * Starts MainActivity under Robolectric, takes the SytaVelBridge native module from the react
 * context the delegate built, and calls it as JavaScript does, checking the broadcasts it sends.
 * Broadcasts are read from the shadow application and time moves only by idling the main looper,
 * so scheduled sends fire on demand; sendTimes records the uptime of each send to the millisecond.
 * The tests cover toggling, one-shot commands, timed undo arming with its window and cancel, paced
 * hold repeats ending in UNDO_HOLD_END, and settings kept in shared preferences.
 */
package com.sytavel

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The bridge as MainActivity's start creates it, driven the way JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class SytaVelModuleTest {
  private lateinit var activity: MainActivity
  private lateinit var bridge: SytaVelModule

  @Before fun start() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    bridge = activity.reactActivityDelegate.currentReactContext.getNativeModule("SytaVelBridge") as SytaVelModule
  }

  private fun sent(): List<Intent> = shadowOf(activity.application).broadcastIntents
  /**
   * Actions are compared by their part after the last dot, so a prefixed action reads as TOGGLE or
   * UNDO.
   */
  private fun actions() = sent().map { it.action!!.substringAfterLast('.') }
  private fun now() = SystemClock.uptimeMillis().toDouble()
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  /** The uptimes at which each broadcast was sent, idling a millisecond at a time. */
  private fun sendTimes(untilMs: Long): List<Long> {
    val times = ArrayList<Long>()
    repeat(untilMs.toInt() + 1) {
      // The first pass runs only what is already due without moving the clock; each later pass
      // moves it 1 ms, so each send is timed to the millisecond.
      val before = sent().size; if (it == 0) shadowOf(Looper.getMainLooper()).idle() else idle(1)
      repeat(sent().size - before) { times += SystemClock.uptimeMillis() }
    }
    return times
  }

  @Test fun startHostsTheRootComponentWithTheBridge() {
    assertEquals("SytaVel", activity.reactActivityDelegate.mainComponentName)
    assertEquals("SytaVel", activity.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0).contentDescription })
    assertEquals("SytaVelBridge", bridge.name)
    val plugin = activity.reactActivityDelegate.currentReactContext.getNativeModule("NativePluginAPI")
    assertTrue(plugin is com.gartelix.supernote.pluginlib.modules.CommAPIModule)
  }

  @Test fun toggleCarriesTheTargetOnlyWhenGiven() {
    bridge.toggle("pen"); bridge.toggle(null); bridge.toggle("")
    assertEquals(listOf("TOGGLE", "TOGGLE", "TOGGLE"), actions())
    // All three go to the same package, and only the non-empty target is added as an extra; null
    // and empty send none.
    assertTrue(sent().all { it.`package` == "com.gios.sytavel" })
    assertEquals("pen", sent()[0].getStringExtra("target"))
    assertFalse(sent()[1].hasExtra("target")); assertFalse(sent()[2].hasExtra("target"))
  }

  @Test fun cyclePenAndRedoAndResyncInk() {
    bridge.cyclePen(); bridge.redo(); bridge.resyncInk()
    assertEquals(listOf("CYCLE_PEN", "REDO", "flashscreen"), actions())
    // REDO carries hold false and key -1, while resyncInk sends a different action to another
    // package with FLAG_ACTIVITY_NEW_TASK set.
    assertFalse(sent()[1].getBooleanExtra("hold", true)); assertEquals(-1L, sent()[1].getLongExtra("key", 0))
    assertEquals("com.gartelix.supernote.note", sent()[2].`package`)
    assertEquals("com.gartelix.supernote.launcher.flashscreen", sent()[2].action)
    assertTrue(sent()[2].flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test fun undoArmFiresOnceAtItsTime() {
    val at = now() + 300
    bridge.undoArm(1.0, at)
    // undoArm(key, at) schedules one UNDO at uptime at: armed 300 ms ahead, the single send lands
    // exactly then.
    assertEquals(listOf(at.toLong()), sendTimes(1000))
    assertEquals(listOf("UNDO"), actions()); assertFalse(sent()[0].getBooleanExtra("hold", true))
    bridge.undoArm(1.0, now() + 100)  // a key that fired is not armed again
    idle(500)
    assertEquals(1, sent().size)
  }

  @Test fun undoArmDropsStaleAndFarFutureRequests() {
    idle(5000)
    // Arming accepts times from 1000 ms before now to 2000 ms after; 1001 ms late or 2001 ms ahead
    // sends nothing.
    bridge.undoArm(1.0, now() - 1001); bridge.undoArm(2.0, now() + 2001)
    idle(3000)
    assertTrue(sent().isEmpty())
    bridge.undoArm(3.0, now() - 1000); bridge.undoArm(4.0, now() + 2000)  // the window's edges still fire
    idle(3000)
    assertEquals(2, sent().size)
  }

  @Test fun undoCancelAndReArmLeaveOneUndoAtMost() {
    // Cancelling key 1 removes its undo and re-arming key 2 replaces its earlier time, so one UNDO
    // is sent, at the later 400 ms mark.
    bridge.undoArm(1.0, now() + 200); bridge.undoCancel(1.0)
    bridge.undoArm(2.0, now() + 200); bridge.undoArm(2.0, now() + 400)
    val at = now() + 400
    assertEquals(listOf(at.toLong()), sendTimes(1000))
  }

  @Test fun holdRepeatsPacedThenEndsWithHoldEnd() {
    val start = now().toLong()
    bridge.holdStart(7.0, now(), 0.0, "redo")
    val times = sendTimes(6000)
    assertEquals(21, times.size)
    // The gap between sends starts at 600 ms and shrinks by 80 ms per beat down to 200 ms; the
    // first send is at the start time itself.
    assertEquals(listOf(600L, 520, 440, 360, 280, 200, 200), times.zipWithNext { a, b -> b - a }.take(7))
    assertEquals(start, times[0])
    assertEquals(List(20) { "REDO" } + "UNDO_HOLD_END", actions())  // at most 20 sends
    assertTrue(sent().all { it.getLongExtra("key", 0) == 7L })
    // Each repeat carries hold true and key 7, and the end message carries the same key.
    assertTrue(sent().take(20).all { it.getBooleanExtra("hold", false) })
    bridge.holdStop(7.0); idle()
    assertEquals(21, sent().size)  // the hold had already ended at its limit
  }

  @Test fun holdStopSendsHoldEndOnlyAfterSends() {
    // A hold whose start lies 500 ms ahead, stopped before then, sends nothing, not even the end.
    bridge.holdStart(7.0, now() + 500, 0.0, "undo"); idle()
    bridge.holdStop(7.0); idle(1000)
    assertTrue(sent().isEmpty())
    // Starting now and idling 700 ms gives two sends, at 0 and 600 ms.
    bridge.holdStart(8.0, now(), 0.0, "undo"); idle(700)
    bridge.holdStop(9.0); idle()  // another key's stop is ignored
    assertEquals(listOf("UNDO", "UNDO"), actions())
    bridge.holdStop(8.0); idle()
    assertEquals(listOf("UNDO", "UNDO", "UNDO_HOLD_END"), actions())
    assertEquals(8L, sent()[2].getLongExtra("key", 0))
  }

  @Test fun holdFirstBeatUndoesTheHeldSequenceOnce() {
    bridge.undoArm(3.0, now() + 300)
    // The third argument names the armed undo key 3: the first beat sends that UNDO at once before
    // the REDO, and the armed undo does not fire again later.
    bridge.holdStart(4.0, now(), 3.0, "redo"); idle()
    assertEquals(listOf("UNDO", "REDO"), actions())
    bridge.holdStop(4.0); idle(1000)
    assertEquals(listOf("UNDO", "REDO", "UNDO_HOLD_END"), actions())
  }

  @Test fun settingsAreKeptInPrivatePreferences() {
    val answers = ArrayList<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { answers += value }
      override fun reject(message: String) = throw AssertionError(message)
      override fun reject(throwable: Throwable) = throw throwable
    }
    bridge.getSettings(promise)
    bridge.setSettings("{\"pen\":2}")
    bridge.getSettings(promise)
    // With nothing stored getSettings resolves null; setSettings keeps the string as given in the
    // sytavel_plugin preferences under settings.
    assertNull(answers[0]); assertEquals("{\"pen\":2}", answers[1])
    assertEquals("{\"pen\":2}", activity.getSharedPreferences("sytavel_plugin", 0).getString("settings", null))
  }
}
