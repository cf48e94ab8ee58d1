// Stands in for library code this project does not hold (camera-camera2 is not served): two camera quirks.
package androidx.camera.camera2.internal.compat.quirk

import android.hardware.camera2.CameraCharacteristics

class ExtraCroppingQuirk

/** The torch must be on for 3A updates on the camera whose characteristics are a. */
class TorchFlashRequiredFor3aUpdateQuirk(@JvmField val a: CameraCharacteristics)
