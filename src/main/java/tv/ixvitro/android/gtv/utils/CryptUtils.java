/*
 * Hashing, AES and hex helpers, plus two key builders. md5 turns a string or a file's content into
 * a 32-character lowercase hex digest and returns an empty string when hashing fails.
 * cipherEncrypt and cipherDecrypt run AES in CBC mode without padding and return null on any
 * crypto error, so callers must check for null. getIxvitroKey packs two numbers into a 16-byte
 * key, while getGtvAddressKey interleaves three resource strings, hashes the result with md5 and
 * turns the hex back into 16 bytes through asByteArray.
 */
package tv.ixvitro.android.gtv.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tv.ixvitro.android.gtv.R;

public class CryptUtils {
	private CryptUtils(){}

	public static String md5(String message) {
		MessageDigest md = null;
		byte[] out = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		if (md != null && message != null) {
			// getBytes() uses the platform default charset, so the same non-ASCII text can hash
			// differently on devices with different defaults.
			md.update(message.getBytes());
			out = md.digest();
		}
		// A null message leaves out as null and yields an empty string, the same result as a
		// missing MD5 provider.
		StringBuffer result = new StringBuffer();
		if (out != null) {
			for (byte b : out) {
				String s = Integer.toHexString(b & 0xff);
				// Pads single hex digits so each byte takes two characters: a byte of 0x0a gives
				// "a", which becomes "0a".
				if (s.length() < 2) {
					s = "0" + s;
				}
				result.append(s);
			}
		}
		return result.toString();
	}
	public static String md5(File file) {
		
		FileInputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buff = new byte[256];
			int len = 0;
			// Reads 256-byte chunks until read returns -1 at end of file; any exception, including
			// a missing file, falls through to the empty-string return after finally closes the
			// stream.
			while ( (len = in.read(buff, 0, buff.length)) >= 0) {
			    digest.update(buff, 0, len);
			}
			byte[] out = digest.digest();
			
			StringBuffer result = new StringBuffer();
			if (out != null) {
				for (byte b : out) {
					String s = Integer.toHexString(b & 0xff);
					if (s.length() < 2) {
						s = "0" + s;
					}
					result.append(s);
				}
			}
			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AppUtils.close(in);
		}
		return "";

	}



	public static byte[] cipherDecrypt(byte[] buf, byte[] key, byte[] iv) {
        try {
            SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // With NoPadding, buf must be a whole multiple of 16 bytes, or doFinal throws
            // IllegalBlockSizeException, which is caught so null is returned. AES also needs a 16,
            // 24 or 32-byte key and a 16-byte iv, or init throws and null is returned.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sksSpec, ivSpec);
            return cipher.doFinal(buf);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static byte[] cipherEncrypt(byte[] src, byte[] key, byte[] iv) {
        try {
            SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // The same no-padding rule applies here: the caller must pad src to a multiple of 16
            // bytes.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec, ivSpec);
            return cipher.doFinal(src);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }
	
	public static byte[] getIxvitroKey(String id, long ts, long fs) {
        byte[] src = new byte[16];
        byte[] sts = new byte[4];
        byte[] sfs = new byte[4];

        // Takes the low 32 bits of ts in little-endian order; higher bits are dropped, so values
        // that differ only above bit 31 give the same key.
        sts[0] = (byte)(ts);
        sts[1] = (byte)(ts>>8);
        sts[2] = (byte)(ts>>16);
        sts[3] = (byte)(ts>>24);

        sfs[0] = (byte)(fs);
        sfs[1] = (byte)(fs>>8);
        sfs[2] = (byte)(fs>>16);
        sfs[3] = (byte)(fs>>24);

        // Fixed byte order mixing both numbers. For example, ts = 0x04030201 gives sts =
        // {01,02,03,04}, so src[0], src[1] and src[5] are 0x03 and src[6] is 0x04. Bytes repeat,
        // so the 16 bytes carry only the 8 input bytes.
        src[0] = sts[2];
        src[1] = sts[2];
        src[2] = sfs[2];
        src[3] = sfs[3];
        src[4] = sfs[3];
        src[5] = sts[2];
        src[6] = sts[3];
        src[7] = sfs[2];
        src[8] = sts[1];
        src[9] = sts[0];
        src[10] = sfs[1];
        src[11] = sfs[0];
        src[12] = sfs[1];
        src[13] = sts[0];
        src[14] = sts[1];
        src[15] = sfs[0];

        return src;
    }
	
    public static String asHex(byte buf[]) {
        StringBuilder strbuf = new StringBuilder(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; ++i) {
            // Pads values under 0x10 with a leading zero: byte 0x05 becomes "05", and -1 becomes
            // "ff" after the & 0xff mask.
            if (((int) buf[i] & 0xff) < 0x10) {
                strbuf.append("0");
            }
            strbuf.append(Integer.toHexString((int)buf[i] & 0xff));
        }
        return strbuf.toString();
    }
    public static byte[] asByteArray(String hexStr) {
        // Two hex characters per byte: an odd-length string loses its final character, and non-hex
        // characters throw NumberFormatException. Example: "0aff" gives {0x0a, (byte)0xff}, since
        // parseInt yields 255 and the cast wraps it to -1.
        byte[] buf = new byte[hexStr.length() / 2];
        for (int i = 0; i < buf.length; ++i) {
            String s = hexStr.substring(2 * i, 2 * (i + 1));
            buf[i] = (byte)Integer.parseInt(s, 0x10);
        }
        return buf;
    }
    public static byte[] getGtvAddressKey(Context ctx) {
		final String productId = ctx.getResources().getString(R.string.ixvitro_product_id);
		final String releaseDate = ctx.getResources().getString(R.string.ixvitro_release_date);
		String release = ctx.getResources().getString(R.string.release);
		String pid = productId;
		// The length of releaseDate drives the shaping. A longer pid keeps its last
		// releaseDate.length()+1 characters, and a shorter one is padded on the right with
		// underscores.
		if(pid.length() > releaseDate.length()){
			pid = pid.substring(pid.length() - releaseDate.length() - 1);
		}else{
			while(pid.length() < releaseDate.length()){
				pid += "_";
			}
		}
		if(release.length() > releaseDate.length()){
			release = pid.substring(0, releaseDate.length() - 1);
		}else{
			// A short release is padded on the left with underscores up to the length of
			// releaseDate.
			while(release.length() < releaseDate.length()){
				release = "_" + release;
			}
		}
		String secret = "";
		// Interleaves one character each of pid, releaseDate and release for every position. For
		// example, pid "ab", releaseDate "12" and release "x" padded to "_x" give "a1_b2x".
		for(int i = 0;i < releaseDate.length();i++){
			secret += pid.substring(i,i+1);
			secret += releaseDate.substring(i,i+1);
			secret += release.substring(i,i+1);
		}
		// md5 gives 32 hex characters, so asByteArray returns a 16-byte key, the size AES-128
		// expects.
		secret = md5(secret);
    	return asByteArray(secret);    	
    }
}
