/*
 * Makes a new BatchCompressor on every get() and needs no dependencies. create() just returns a
 * new factory.
 */
package transmission;

import dagger.internal.Factory;

/**
 * Compresses upload batches.
 */
public final class CompressorFactory implements Factory<BatchCompressor> {
    public CompressorFactory() {
    }

    @Override
    public BatchCompressor get() {
        return new BatchCompressor();
    }

    public static CompressorFactory create() {
        return new CompressorFactory();
    }
}
