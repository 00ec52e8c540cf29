/*
 * Exposes React Native methods that send broadcasts limited to one target package to toggle, cycle
 * pens, undo, redo and resync ink, and it stores a settings string in private preferences. Every
 * undo and hold method posts its work to the main looper, so the armed, fired and hold fields are
 * only touched from that thread. A sequence's down time, truncated to Long, is the key shared
 * across undoArm, undoCancel, holdStart and holdStop.
 */
package com.sytavel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Bridge React Native -> app com.gios.sytavel (via broadcasts). */
class SytaVelModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "SytaVelBridge"

  private fun getPrefs() = reactApplicationContext.getSharedPreferences("sytavel_plugin", Context.MODE_PRIVATE)

  @ReactMethod fun toggle(target: String?) {
    val i = Intent("com.gios.sytavel.TOGGLE").setPackage("com.gios.sytavel")
    // With a null or empty target, the broadcast carries no target extra at all.
    if (!target.isNullOrEmpty()) i.putExtra("target", target)
    reactApplicationContext.sendBroadcast(i)
  }
  @ReactMethod fun cyclePen() {
    val i = Intent("com.gios.sytavel.CYCLE_PEN").setPackage("com.gios.sytavel")
    reactApplicationContext.sendBroadcast(i)
  }
  @ReactMethod fun resyncInk() {
    val i = Intent("com.gartelix.supernote.launcher.flashscreen")
      .setPackage("com.gartelix.supernote.note")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactApplicationContext.sendBroadcast(i)
  }
  // Arma um undo para o instante `at` (uptime) da sequência `down`. É descartado se
  // esta chave já disparou ou se `at` está fora da janela aceite; undoCancel desarma.
  private val main = Handler(Looper.getMainLooper())
  /**
   * Holds at most one pending runnable per sequence key.
   */
  private val armed = HashMap<Long, Runnable>()
  /**
   * Insertion order lets the oldest key be evicted once more than 32 are stored.
   */
  private val fired = LinkedHashSet<Long>()

  @ReactMethod fun undoArm(down: Double, at: Double) {
    val k = down.toLong(); val at0 = at.toLong()
    main.post {
      if (k in fired) return@post
      val now = SystemClock.uptimeMillis()
      // For example, with now=5000, at=3900 is 1100 ms old and is dropped, while at=7100 is 2100
      // ms ahead and is also dropped.
      if (now - at0 > 1000) { Log.w("SytaVel", "undoArm: stale (at=$at0 now=$now), dropped"); return@post }
      if (at0 - now > 2000) { Log.w("SytaVel", "undoArm: clock mismatch (at=$at0 now=$now), dropped"); return@post }
      // Re-arming the same key replaces its earlier pending undo.
      armed.remove(k)?.let { main.removeCallbacks(it) }
      lateinit var r: Runnable
      r = Runnable {
        // The identity check makes a replaced or cancelled runnable that still gets run do
        // nothing; a key that a hold's first beat already undid sends nothing.
        if (armed[k] === r && k !in fired) {
          armed.remove(k); fired.add(k); if (fired.size > 32) fired.remove(fired.first())
          sendUndo(false)
        }
      }
      armed[k] = r
      // A time that has already passed is clamped to now, so the undo fires at once.
      main.postAtTime(r, maxOf(at0, now))
    }
  }
  // Cancela o undo armado desta sequência.
  @ReactMethod fun undoCancel(down: Double) {
    val k = down.toLong(); main.post { armed.remove(k)?.let { main.removeCallbacks(it) } }
  }
  // Envia UNDO ou REDO ao app, com a chave da sequência.
  private fun sendUndo(hold: Boolean, key: Long = -1L, redo: Boolean = false) {
    // A plain undo or redo sends key -1.
    reactApplicationContext.sendBroadcast(
      Intent(if (redo) "com.gios.sytavel.REDO" else "com.gios.sytavel.UNDO")
        .setPackage("com.gios.sytavel")
        .putExtra("hold", hold).putExtra("key", key)
    )
  }
  @ReactMethod fun redo() { sendUndo(false, redo = true) }

  // Hold: repete undo/redo enquanto o toque dura, acelerando de HOLD_START_MS até
  // HOLD_MIN_MS; pára após HOLD_MAX_UNDOS envios ou HOLD_MAX_MS.
  // `heldDown`: down de uma sequência armada; no 1º batimento é desfeita se ainda não disparou.
  // `kind`: "undo" ou "redo".
  private var holdRun: Runnable? = null
  private var holdCount = 0
  private var holdSince = 0L
  private var holdKey = -1L  // chave da sequência ativa
  @ReactMethod fun holdStart(down: Double, at: Double, heldDown: Double, kind: String) {
    val k = down.toLong(); val at0 = at.toLong(); val held = heldDown.toLong(); val redo = kind == "redo"
    main.post {
      // Starting a hold ends any earlier one, which sends UNDO_HOLD_END if that hold had sent
      // anything.
      stopHold()
      val now = SystemClock.uptimeMillis()
      // This uses the same time window as undoArm, but the request is dropped without logging.
      if (now - at0 > 1000 || at0 - now > 2000) return@post
      holdKey = k
      holdSince = now
      lateinit var r: Runnable
      r = Runnable {
        // Once a newer hold or stopHold replaces holdRun, this runnable stops rescheduling itself.
        if (holdRun !== r) return@Runnable
        if (holdCount >= HOLD_MAX_UNDOS || SystemClock.uptimeMillis() - holdSince > HOLD_MAX_MS) {
          stopHold(); return@Runnable
        }
        if (holdCount == 0) {
          // Marking the held key as fired stops its armed undo from sending a second undo later.
          if (held > 0 && !fired.contains(held)) {
            fired.add(held); sendUndo(true, k)   // 1º batimento: desfaz a sequência armada que ainda não disparou
          }
        }
        sendUndo(true, k, redo)
        // Pace runs 600, 520, 440, 360, 280, then 200 ms from the sixth send onward.
        val pace = maxOf(HOLD_MIN_MS, HOLD_START_MS - holdCount * HOLD_STEP_MS)
        holdCount++
        main.postDelayed(r, pace)
      }
      holdRun = r
      main.postAtTime(r, maxOf(at0, now))
    }
  }
  @ReactMethod fun holdStop(down: Double) {
    // A stop whose key differs from the active hold is ignored.
    val k = down.toLong(); main.post { if (holdKey == k) stopHold() }
  }
  private fun stopHold() {
    holdRun?.let { main.removeCallbacks(it) }
    if (holdCount > 0) {  // houve envios: avisa o app do fim do hold
      reactApplicationContext.sendBroadcast(
        Intent("com.gios.sytavel.UNDO_HOLD_END").setPackage("com.gios.sytavel").putExtra("key", holdKey)
      )
    }
    holdRun = null; holdKey = -1; holdCount = 0
  }

  /**
   * Resolves null when settings have never been saved.
   */
  @ReactMethod fun getSettings(p: Promise) { p.resolve(getPrefs().getString("settings", null)) }
  @ReactMethod fun setSettings(json: String) { getPrefs().edit().putString("settings", json).apply() }

  companion object {
    const val HOLD_START_MS = 600L
    const val HOLD_STEP_MS = 80L
    const val HOLD_MIN_MS = 200L
    const val HOLD_MAX_MS = 10_000L
    const val HOLD_MAX_UNDOS = 20
  }
}
