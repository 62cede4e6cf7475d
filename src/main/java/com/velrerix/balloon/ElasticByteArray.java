package com.velrerix.balloon;

/**
 * A wrapper around a byte array held by the balloon.
 */
public interface ElasticByteArray {
	/**
	 * The states an eba can be in.
	 */
	public enum BalloonObjectState {
		/**
		 * Every eba is in exactly one of these states, which getBalloonObjectState reports.
		 */
		BALLOONED,
		AVAILABLE,
		GARBAGE
	};

        /**
         * The listener is called before the change takes effect and receives both the old and the
         * new state.
         */
        public abstract interface EbaStateChangeListener {
            public void aboutToChangeState(ElasticByteArray eba, ElasticByteArray.BalloonObjectState before, ElasticByteArray.BalloonObjectState after);
        }
    
	/**
	 * @return an identity for this eba
	 */
	public int getId();

	/**
	 * Retrieves the state of the eba.
	 * 
	 * @return the balloon state of this object
	 */
	public BalloonObjectState getBalloonObjectState();

	/**
	 * Returns the size of the byte array that's being managed by this ElasticByteArray
	 * @return the size of the byte array
	 */
	public int getSize();

	/**
	 * If applicable, set the region of the byte array.
	 * 
	 * @param index
	 * @param length
	 * @param data
	 * @return the state of the object after the operation.
	 */
	public BalloonObjectState setRegion(final int index, final int length, final byte[] data);

	/**
	 * Read counterpart of setRegion. It takes the same index, length and data arguments and
	 * returns the state after the operation.
	 */
	public BalloonObjectState getRegion(final int index, final int length, final byte[] data);
}
