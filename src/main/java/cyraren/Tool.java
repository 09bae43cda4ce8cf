package cyraren;

class Tool {

	/**
	 * Writes value as a little-endian 32-bit word at offset.
	 */
	public static void i2dw(int value, byte[] buffer, int offset) {
		buffer[offset] = (byte) value;
		buffer[offset + 1] = (byte) (value >> 8);
		buffer[offset + 2] = (byte) (value >> 16);
		buffer[offset + 3] = (byte) (value >> 24);
	}

	/**
	 * Reads the little-endian 32-bit word at offset.
	 */
	public static int dw2i(byte[] buffer, int offset) {
		return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8
				| (buffer[offset + 2] & 0xFF) << 16 | (buffer[offset + 3] & 0xFF) << 24;
	}
}
