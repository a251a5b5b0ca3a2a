import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Raw bytes of the game's sound resources: `id` is the resource "/<id>.mid".
 */
public final class ResourceLoader {
	/**
	 * Returns null when the resource is missing. A read error returns the bytes read before it,
	 * which may be none.
	 */
	public static byte[] loadResource(int id) {
		InputStream in = ResourceLoader.class.getResourceAsStream("/" + id + ".mid");
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
		} catch (Exception ex) {
			// What was read before the error is returned.
		}
		return out.toByteArray();
	}
}
