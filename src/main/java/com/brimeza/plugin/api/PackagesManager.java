/*
 * Answers questions about installed applications through get/set calls keyed by method name. get()
 * with an empty name returns every installed package as JSON. Otherwise it looks up the
 * application named in the data argument and returns its label or its icon as Base64 PNG, or null
 * when the package or method is unknown. has() accepts method names and any installed package
 * name. set("start", package) launches the package's launcher activity when it has one.
 */
package com.brimeza.plugin.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.brimeza.plugin.AbstractManager;
import com.brimeza.plugin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackagesManager extends AbstractManager {

    final Context mContext;
    final PackageManager mPackageManager;
    public static final String NAME = "packages";
    public static final String METHOD_NAME = "name";
    public static final String METHOD_ICON = "icon";
    public static final String METHOD_START = "start";
    public static final String[] METHODS = {METHOD_NAME, METHOD_ICON, METHOD_START};

    /**
     * Packages manager for getting info about applications installed
     * over a device
     *
     * @param context context used to reach the package manager
     */
    public PackagesManager(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap-backed drawable with a bitmap is returned as that bitmap, without redrawing it.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // A drawable with no intrinsic size, such as a plain color, gets a 1x1 bitmap so that
        // createBitmap receives positive dimensions.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // draw() paints within the drawable's bounds, so the bounds are set to fill the whole
        // bitmap before drawing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A plain value holder, filled once per installed package and passed in a list to toJSON.
     */
    private class Package {
        public String name = "";
        public String packageName = "";
        public String versionName = "";
        public int versionCode = 0;
    }

    private List<Package> getApplicationLists() {
        List<Package> apps = new ArrayList<>();
        // GET_META_DATA is requested, though only the label, package name and version fields are
        // copied out.
        List<PackageInfo> packs = mPackageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo info : packs) {
            Package app = new Package();
            app.name = info.applicationInfo.loadLabel(mPackageManager).toString();
            app.packageName = info.packageName;
            // versionName can be null, in which case the field holds null instead of its ""
            // default.
            app.versionName = info.versionName;
            app.versionCode = info.versionCode;
            apps.add(app);
        }
        return apps;
    }

    public static String toJSON(Object obj) {
        return Utils.toJSON(obj);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    // Reports whether the given method is supported or the given package is installed
    @Override
    public boolean has(String packageName, String data) {
        // Null and method names count as supported before any package lookup. So a package whose
        // name equals a method name, such as "icon", is reported as present without a check.
        if (packageName == null || Arrays.asList(METHODS).contains(packageName)) {
            return true;
        }
        try {
            // Only whether the lookup throws matters; the returned info is discarded.
            mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public String get(String name, String packageName) {
        // A null or empty name lists all packages, and the package argument is not used.
        if (TextUtils.isEmpty(name)) {
            return toJSON(getApplicationLists());
        }

        ApplicationInfo app = null;
        try {
            app = mPackageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        // An unknown package leaves app null, which ends the call with null.
        if (app == null) {
            return null;
        }

        if (name.equals(METHOD_NAME)) {
            return mPackageManager.getApplicationLabel(app).toString();
        } else if (name.equals(METHOD_ICON)) {
            Bitmap bitmap = drawableToBitmap(mPackageManager.getApplicationIcon(app));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect. Base64.DEFAULT also
            // inserts line breaks into the encoded text.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        }

        return null;
    }

    @Override
    public void set(String name, String packageName) {
        if (name == null || packageName == null) {
            return;
        }

        if (name.equals(METHOD_START)) {
            Intent intent = mPackageManager.getLaunchIntentForPackage(packageName);
            // Packages without a launcher activity have no launch intent
            if (intent != null) {
                mContext.startActivity(intent);
            }
        }
    }
}
