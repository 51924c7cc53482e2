/*
 * Stands in for the Android host's memory-mapped reading of an APK while its signature is checked.
 * The framework's MemoryMappedFileDataSource wraps the mapped file in java.nio.DirectByteBuffer, a
 * class the JVM does not let the framework's code link to, so under Robolectric every signed APK
 * fails with an IllegalAccessError. This shadow reads the same bytes from the same open file and
 * hands them to the framework's digester; the package parser and ApkSignatureVerifier run
 * unchanged. Robolectric's ShadowSigningInfo answers only signers set on it by a test, so Signers
 * gives the ones the verifier found. The framework also reads FileDescriptor's fd by reflection,
 * hence --add-opens java.base/java.io in surefire's argLine. Loaded with
 * @Config(shadows = {ApkReadShadow.class, ApkReadShadow.Signers.class}).
 */
package stubs.host;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ApkReadShadow {
    @RealObject private Object source;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException {
        FileDescriptor file = ReflectionHelpers.getField(source, "mFd");
        long start = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // Not closed: the descriptor belongs to the verifier.
        FileChannel channel = new FileInputStream(file).getChannel();
        while (bytes.hasRemaining()) {
            if (channel.read(bytes, start + bytes.position()) < 0) throw new IOException("APK ended early");
        }
        bytes.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
    }

    @Implements(SigningInfo.class)
    public static class Signers extends ShadowSigningInfo {
        @RealObject private SigningInfo info;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            return set != null ? set : ReflectionHelpers.<SigningDetails>getField(info, "mSigningDetails").getSignatures();
        }
    }
}
