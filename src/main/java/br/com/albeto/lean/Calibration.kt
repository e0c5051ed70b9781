package br.com.albeto.lean

/**
 * A mounted-sensor calibration: the gravity up direction plus a horizontal forward axis.
 */
data class Calibration(val up: Vec3, val forward: Vec3) {
    companion object {
        /**
         * Builds a [Calibration] from [gravity].
         * [up] is the unit of [gravity]; if [gravity] has no unit vector the whole result is null.
         * [forward] is a unit horizontal vector orthogonal to [Calibration.up], taken from the
         * horizontal component of phone -Z (falling back to phone +Y when that component is too
         * small), or null if neither gives one.
         */
        @JvmStatic
        fun fromGravity(gravity: Vec3): Calibration? {
            val up = gravity.unit() ?: return null
            // Phone -Z is tried first; when it lies within about 17° of up, its horizontal part is
            // too short and phone +Y is used instead.
            val forward = horizontal(Vec3.z.unaryMinus(), up)
                ?: horizontal(Vec3.y, up)
                ?: return null
            return Calibration(up, forward)
        }

        /**
         * Returns the component of [v] orthogonal to [up], normalized, or null if [v] is nearly
         * parallel to [up] (horizontal component too small to define a stable horizontal axis).
         */
        private fun horizontal(v: Vec3, up: Vec3): Vec3? {
            // Removes the part of v along up; up is a unit vector, so v.dot(up) is that part's
            // length.
            val h = v - up * v.dot(up)
            // Both inputs are unit vectors, so h.norm is the sine of their angle; 0.3 rejects
            // angles under about 17.5°.
            if (h.norm < 0.3) return null
            return h.unit()
        }
    }
}
