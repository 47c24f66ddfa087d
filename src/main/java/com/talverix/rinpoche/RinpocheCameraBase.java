/*
 * Holds the state types that the camera class shares across threads: enums for the open sequence,
 * lens choice and flash mode, plus two small locked holders. The state holder tracks progress
 * through the open sequence. The flash holder pairs the wanted mode with a changed flag, which is
 * consumed once for each change.
 */
package com.talverix.rinpoche;

import android.os.Build;

class RinpocheCameraBase {

    /**
     * An open runs NONE, INIT, OPENING, IN_CONFIGURATION, then ends in OPENED or FAILED.
     * turnOffCamera returns it to NONE from any of them.
     */
    enum CameraState {
        CAMERA_STATE_NONE,
        CAMERA_STATE_INIT,
        CAMERA_STATE_OPENING,
        CAMERA_STATE_IN_CONFIGURATION,
        CAMERA_STATE_OPENED,
        CAMERA_STATE_FAILED,
    }

    enum CameraIdentity {
        CAMERA_IDENTITY_NONE,
        CAMERA_IDENTITY_REAR_FACING,
        CAMERA_IDENTITY_FRONT_FACING,
    }

    enum FlashType {
        FLASH_UNAVAILABLE,
        FLASH_OFF,
        FLASH_AUTO,
        FLASH_TORCH,
    }

    /**
     * Both accessors are synchronized, so a state set from a callback thread is seen by readers on
     * other threads.
     */
    class CameraStateInstance {

        private CameraState m_camera_state = CameraState.CAMERA_STATE_NONE;

        public CameraStateInstance() {

        }

        public synchronized CameraState getState() {
            return m_camera_state;
        }

        public synchronized void setState(CameraState state) {
            m_camera_state = state;
        }
    }

    /**
     * A camera without flash stays FLASH_UNAVAILABLE for good, because setFlashState only changes
     * the mode when a flash exists and the new mode is not UNAVAILABLE.
     */
    class FlashStateInstance {

        private FlashType m_flash_type;
        private boolean m_flash_type_changed;

        public FlashStateInstance(boolean available) {
            if(available)
                m_flash_type = FlashType.FLASH_OFF;
            else
                m_flash_type = FlashType.FLASH_UNAVAILABLE;
            m_flash_type_changed = false;
        }

        public boolean isAvailable() {
            return (FlashType.FLASH_UNAVAILABLE != m_flash_type);
        }

        public synchronized void setFlashState(FlashType flashType, boolean noCondUpdate) {

            // Example: from FLASH_OFF, asking for FLASH_AUTO sets the flag; asking for FLASH_AUTO
            // again leaves the flag alone unless noCondUpdate is true.
            if(isAvailable() && FlashType.FLASH_UNAVAILABLE != flashType)
            {
                if(flashType != m_flash_type) {
                    m_flash_type_changed = true;
                    m_flash_type = flashType;
                }
            }

            if(noCondUpdate)
                m_flash_type_changed = true;
        }

        public synchronized FlashType getFlashState() {
            return m_flash_type;
        }

        public synchronized void forceSetUpdateFlag() {
            m_flash_type_changed = true;
        }

        /**
         * Returns true once for each raised flag and clears it, so each change is acted on only
         * once.
         */
        public synchronized boolean checkAndResetUpdateFlag() {
            if(m_flash_type_changed) {
                m_flash_type_changed = false;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * True on API 21 and later, except when the manufacturer string equals one fixed value
     * exactly, compared case-sensitively.
     */
    public static boolean IsCamera2Available() {
        if(Build.MANUFACTURER.compareTo("Xiaomi") != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return true;
        else
            return false;
    }
}
