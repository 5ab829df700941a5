/*
 * Wraps one stored position as the body of a position upload.
 */
package request

import entity.PositionEntity

data class PositionRequest(val position: PositionEntity)
