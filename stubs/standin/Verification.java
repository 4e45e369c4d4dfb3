/*
 * Robolectric runs these methods in place of CiVerificationLib's own during tests; a missing
 * SHA-256 algorithm or an unreadable cpuinfo file returns null rather than throwing.
 */
package standin;

import com.soldalio.verificationlibrary.CiVerificationLib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libciverification, the native side of the registration library: the signature is
 * a SHA-256 digest of the device info, time included; no registration code is ever accepted
 * locally; the cpu info is this machine's /proc/cpuinfo.
 */
@Implements(CiVerificationLib.class)
public class Verification {
    @Implementation
    protected byte[] genSignature(CiVerificationLib.DeviceInfo d) {
        String fields = String.join("\n", d.oemId, d.dongleId, d.deviceId, d.serialNum, d.macAddr,
                d.androidId, d.model, d.cpuSerial, d.time);
        try {
            return MessageDigest.getInstance("SHA-256").digest(fields.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Implementation
    protected int verifyRegCode(CiVerificationLib.DeviceInfo devInfo, String regCode) {
        return CiVerificationLib.ErrorCode_Verify_RegCodeMismatch;
    }

    @Implementation
    protected byte[] getCpuInfo() {
        try {
            return Files.readAllBytes(Paths.get("/proc/cpuinfo"));
        } catch (IOException e) {
            return null;
        }
    }
}
