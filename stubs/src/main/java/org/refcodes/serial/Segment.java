// Stand-in for the REFCODES serial segment, which the registry does not serve at the version this code uses.
package org.refcodes.serial;

import java.io.IOException;

public interface Segment {

	byte[] toBytes();

	void fromBytes( byte[] aBytes ) throws IOException;
}
