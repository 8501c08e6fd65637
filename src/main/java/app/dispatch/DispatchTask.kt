/*
 * Runs one deferred unit of work that kind selects, and id, targetObj and payload are
 * reinterpreted for each kind. id is a callback id, a camera session id, an activity-result
 * request code or a listener flag. The camera kinds compare id with controller.sessionId, so tasks
 * queued for an earlier session do nothing. Kind 1 picks the sizes, builds the preview Surface and
 * the ImageReader, then opens the camera with callbacks tagged by the same id. Kinds 4 and 5 route
 * results through the registry's request-code and key maps. All remaining kinds fan an event out
 * over a set of listeners.
 */
package app.dispatch

import activity.ActivityRegistry
import activity.result.ActivityResultCallback
import activity.result.ActivityResultRegistry
import activity.result.RegisteredCallback
import activity.result.contract.SynchronousResult
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Bundle
import android.view.Surface
import app.camera.CameraController
import app.camera.CameraStateCallback
import app.camera.ImageScanListener
import listeners.ListenerEntry
import listeners.ListenerEvent
import scroll.ScrollListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * A queued task whose [kind] selects the work done in [run]:
 * <ul> <li>kind 0: plugin callback</li> <li>kind 1: camera open for a preview surface</li> <li>kind 2: camera error report</li>
 * <li>kind 3: capture request update</li> <li>kind 4: activity-result dispatch</li> <li>kind 5: intent sender launch failure</li>
 * <li>kind 6: scroll-percentage notification</li> <li>any other kind: listener-set notification</li> </ul>
 */
public class DispatchTask(id: Int, kind: Int, target: Any?, payload: Any?) : Runnable {
    /**
     * For kind 7 and above, a value of -1 means no flag is recorded on the listeners.
     */
    val id: Int
    val kind: Int
    /**
     * This is cast to a different type in each branch, so it must match the kind passed in, or run
     * fails with ClassCastException.
     */
    val targetObj: Any?
    val payload: Any?
    public constructor(controller: CameraController?, surfaceTexture: SurfaceTexture?, id: Int) : this(id, 1, controller, surfaceTexture)
    override fun run() {
        when (kind) {
            0 -> {
                // plugin callback
                val handler = targetObj as PluginHandler
                handler.delegate.fireCallback(id, payload)
            }
            1 -> {
                // camera setup for a preview surface; skipped when the session id is stale
                val controller = targetObj as CameraController
                val surfaceTexture = payload as SurfaceTexture?
                if (id == controller.sessionId) {
                    try {
                        // A null manager leaves cameraId null, so this path reports no_camera
                        // without touching the camera APIs.
                        val manager = controller.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
                        val cameraId: String?
                        if (manager == null) {
                            cameraId = null
                        } else {
                            cameraId = CameraController.findBackCameraId(manager)
                        }
                        if (cameraId == null) {
                            controller.reportError(id, "no_camera")
                        } else {
                            // manager cannot be null here, because a null manager always leaves
                            // cameraId null and takes the branch above.
                            val characteristics = manager!!.getCameraCharacteristics(cameraId)
                            controller.characteristics = characteristics
                            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            if (map == null) {
                                controller.reportError(id, "no_camera")
                            } else {
                                // The analysis size is chosen first from the YUV_420_888 outputs
                                // so that the preview size can be matched to it by aspect ratio.
                                controller.captureSize = controller.chooseCaptureSize(map.getOutputSizes(ImageFormat.YUV_420_888))
                                val previewSize = CameraController.chooseSizeByAspect(
                                    map.getOutputSizes(SurfaceTexture::class.java), controller.captureSize
                                )
                                controller.outputSize = previewSize
                                val analysisSize = controller.captureSize
                                if (analysisSize != null && previewSize != null) {
                                    val maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                                    // The zoom ceiling is clamped to the range 1 to 8. A reported
                                    // 10.0 becomes 8.0, 0.5 becomes 1.0, and a missing value
                                    // becomes 1.0.
                                    controller.maxZoom = if (maxZoom == null) 1.0f else Math.min(8.0f, Math.max(1.0f, maxZoom))
                                    // The zoom, torch and frame counter are reset so that a new
                                    // session never inherits state from the previous one.
                                    controller.zoom = 1.0f
                                    controller.torchEnabled = false
                                    controller.frameCount = 0
                                    // The buffer size must be set before the Surface is created so
                                    // the preview stream uses previewSize rather than the
                                    // texture's default.
                                    surfaceTexture!!.setDefaultBufferSize(previewSize.width, previewSize.height)
                                    controller.previewSurface = Surface(surfaceTexture)
                                    // The last argument, 3, is maxImages, so at most three frames
                                    // can be acquired and not yet closed at the same time.
                                    val reader = ImageReader.newInstance(analysisSize.width, analysisSize.height, ImageFormat.YUV_420_888, 3)
                                    controller.imageReader = reader
                                    // Frames are handled on decodeHandler, while the camera
                                    // callbacks run on cameraHandler, so decoding does not block
                                    // camera events.
                                    reader.setOnImageAvailableListener(ImageScanListener(controller, id), controller.decodeHandler)
                                    // A missing camera permission throws SecurityException here.
                                    // It is caught before the general Exception so that it is
                                    // reported as permission rather than camera_failed.
                                    manager.openCamera(cameraId, CameraStateCallback(controller, id), controller.cameraHandler)
                                } else {
                                    controller.reportError(id, "no_camera")
                                }
                            }
                        }
                    } catch (securityException: SecurityException) {
                        controller.reportError(id, "permission")
                    } catch (exception: Exception) {
                        controller.reportError(id, "camera_failed")
                    }
                }
            }
            2 -> {
                // camera error report, only for the current session and a live plugin
                val controller = targetObj as CameraController
                val message = payload as String?
                if (id == controller.sessionId) {
                    // Errors from a disposed view are dropped, so nothing is sent over a channel
                    // that is no longer in use.
                    val plugin = controller.view
                    if (!plugin.disposed) {
                        plugin.channel.invokeMethod("error", message)
                    }
                }
            }
            3 -> {
                // apply a change to the capture request and resubmit it
                val controller = targetObj as CameraController
                val action = payload as Runnable?
                if (id == controller.sessionId && controller.captureSession != null && controller.requestBuilder != null) {
                    try {
                        // The action edits requestBuilder, and the rebuilt request then replaces
                        // the repeating one so that later frames pick up the change.
                        action!!.run()
                        controller.captureSession!!.setRepeatingRequest(controller.requestBuilder!!.build(), null, controller.cameraHandler)
                    } catch (ignored: CameraAccessException) {
                        // a failed resubmission is dropped
                    } catch (ignored: IllegalStateException) {
                    } catch (ignored: IllegalArgumentException) {
                    }
                }
            }
            4 -> {
                // activity-result dispatch: deliver to a registered callback or keep the result pending
                val registry: ActivityResultRegistry = targetObj as ActivityRegistry
                val value = (payload as SynchronousResult).value
                // An unknown request code drops the result.
                val key = registry.requestCodeToKey.get(id) as String?
                if (key != null) {
                    // When no callback is registered, any raw pending result for the key is
                    // removed and the parsed value is stored under the same key instead.
                    val entry = registry.keyToCallback.get(key) as RegisteredCallback?
                    if (entry?.callback == null) {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults.put(key, value)
                    } else {
                        val callback = entry.callback as ActivityResultCallback<Any?>
                        // The callback is called only if the key was still launched, so it gets the
                        // value at most once per launch.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onActivityResult(value)
                        }
                    }
                }
            }
            5 -> {
                // intent sender launch failure, reported as a cancelled result
                val registry: ActivityResultRegistry = targetObj as ActivityRegistry
                // Result code 0 is the cancelled result code. The SendIntentException goes into an
                // extra of the intent so that whoever receives the result can read it.
                val exception = payload as IntentSender.SendIntentException?
                registry.dispatchResult(
                    id, 0,
                    Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                )
            }
            // Here id is passed straight through as the first argument and payload as the Bundle.
            6 ->  // scroll-percentage notification
                (targetObj as ScrollListener).onGreatestScrollPercentageIncreased(id, payload as Bundle?)
            else -> {
                // notify every listener that has not been released
                @Suppress("UNCHECKED_CAST")
                val entries = targetObj as CopyOnWriteArraySet<ListenerEntry>
                // Iterating a CopyOnWriteArraySet walks a snapshot. Listeners added or removed
                // during the loop cause no ConcurrentModificationException, and an entry added
                // mid-loop is not notified.
                val event = payload as ListenerEvent?
                for (entry in entries) {
                    if (!entry.released) {
                        // With id -1, pendingFlush is still set and the event still fires, but no
                        // flag is added.
                        if (id != -1) {
                            entry.flags.add(id)
                        }
                        entry.pendingFlush = true
                        // payload must be non-null whenever at least one entry has not been
                        // released, because it is dereferenced for each such entry.
                        event!!.invoke(entry.listener)
                    }
                }
            }
        }
    }

    init {
        this.kind = kind
        this.id = id
        targetObj = target
        this.payload = payload
    }
}
