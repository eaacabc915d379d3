package com.syvitia.flash

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log
import com.syvitia.common.Model

/**
 * Turns the torch of the first camera that has a flash on and off. Without such a camera it does
 * nothing.
 */
class FlashCameraManager private constructor() {
    companion object {
        private val instance = FlashCameraManager()

        fun getInstance() = instance
    }

    private var cameraManager: CameraManager? = null
    private var cameraId: String? = null

    fun init(context: Context) {
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
        cameraId = null
    }

    fun turnOnFlash() = setTorchMode(true)

    fun turnOffFlash() = setTorchMode(false)

    fun release() {
        turnOffFlash()
        cameraManager = null
        cameraId = null
    }

    private fun setTorchMode(enabled: Boolean) {
        val manager = cameraManager ?: return
        try {
            // Looked up on first use, so a camera that appears after init is found too.
            val id = cameraId ?: manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return
            cameraId = id
            manager.setTorchMode(id, enabled)
        } catch (e: CameraAccessException) {
            Log.d(Model.TAG, "flash: $e")
        }
    }
}
