package downsampling

/**
 * Reduces a window of acceleration samples to one value, their mean.
 */
class EventDownsampling {
    fun downsample(samples: List<Float>): Float = if (samples.isEmpty()) 0f else samples.sum() / samples.size
}
