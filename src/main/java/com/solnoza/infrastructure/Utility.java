package com.solnoza.infrastructure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.solnoza.database.DagelanRealm;
import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.Generator;
import com.solnoza.services.DeviceServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.UUID;

import io.realm.Realm;

public class Utility {
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * This device's stored keys, or null while the device is not registered.
     */
    public static DeviceInfo getDeviceData(Context context) {
        return DagelanRealm.getRealmInstance(context).where(DeviceInfo.class).findFirst();
    }

    /**
     * Makes this device's RSA key pair and sends its public half to the server. The device is
     * stored only once the server has taken it.
     */
    public static void registerDevice(Activity activity) {
        KeyPair keyPair = Generator.GenerateKey();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        DeviceInfo device = new DeviceInfo();
        device.setDeviceID(UUID.randomUUID().toString());
        device.setPublicKey(Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
        device.setPrivateKey(Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
        if (DeviceServices.Create(device.getDeviceID(), publicKey.getModulus().toString(10),
                publicKey.getPublicExponent().toString(10), activity) != null) {
            Realm realm = DagelanRealm.getRealmInstance(activity);
            realm.beginTransaction();
            realm.copyToRealm(device);
            realm.commitTransaction();
        }
    }

    /**
     * Random letters and digits: ASCII only, so an AES key of n characters is n bytes.
     */
    public static String GenerateRandom(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            result.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        return result.toString();
    }

    /**
     * Saves the image in the public pictures folder for a share intent; null when there is no
     * image or it cannot be written.
     */
    public static File saveForShare(Bitmap bmp) {
        if (bmp == null)
            return null;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "dagelan_share.jpg");
        return writeJpeg(bmp, file) ? file : null;
    }

    /**
     * Saves the image as a temporary JPEG for upload; the caller deletes it.
     */
    public static File savePhoto(Bitmap bmp) {
        try {
            File file = File.createTempFile("dagelan_", ".jpg");
            return writeJpeg(bmp, file) ? file : null;
        } catch (IOException e) {
            Log.e("Utility", "Cannot save photo", e);
            return null;
        }
    }

    /**
     * A copy of the image with the text in its bottom left corner.
     */
    public static Bitmap applyWaterMark(Bitmap src, String text, Context context) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(result.getWidth() / 30f, 10 * context.getResources().getDisplayMetrics().density));
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        canvas.drawText(text, paint.getTextSize() / 2, result.getHeight() - paint.getTextSize() / 2, paint);
        return result;
    }

    private static boolean writeJpeg(Bitmap bmp, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("Utility", "Cannot write " + file, e);
            return false;
        }
    }
}
