package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files the screens fetch from the backend, made in memory: small PNG pictures (icons,
 * banners, avatars, QR code) whose colours follow their name, and a game's apk (a small zip).
 */
final class Media {

	private Media() {
	}

	/** A w x h RGB PNG: a background colour from the name's hash and a lighter centre square. */
	static byte[] png(String name, int w, int h) {
		int hash = name.hashCode();
		int r = 40 + (hash & 0x7f), g = 40 + ((hash >> 8) & 0x7f), b = 40 + ((hash >> 16) & 0x7f);
		byte[] raw = new byte[h * (1 + w * 3)];
		int k = 0;
		int side = Math.min(w, h) / 2;
		for (int y = 0; y < h; y++) {
			raw[k++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				boolean inner = Math.abs(x - w / 2) < side / 2 && Math.abs(y - h / 2) < side / 2;
				raw[k++] = (byte) (inner ? 255 - r / 2 : r);
				raw[k++] = (byte) (inner ? 255 - g / 2 : g);
				raw[k++] = (byte) (inner ? 255 - b / 2 : b);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter, no interlace
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(Charset.forName("ISO-8859-1"));
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/** A few KB zip that stands for the game's apk; the same app id always gives the same bytes. */
	static byte[] apk(String appId) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"com.example.game" + appId + "\"/>\n").getBytes(Charset.forName("UTF-8")));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("classes.dex"));
			byte[] filler = new byte[6000];
			new Random(appId.hashCode()).nextBytes(filler);
			zip.write(filler);
			zip.closeEntry();
			zip.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
