/*
 * Bootstraps a second SDK that ships as a jar inside the app's assets. On first run, init copies
 * that jar into a directory under internal storage named after this wrapper's version.
 * loadPluginJar then places the jar's dex elements ahead of the app class loader's own, and builds
 * a Resources object over the same file. Next, init reaches the loaded SDK's BuildConfig and its
 * init method by name through the app class loader, passing the credentials from the config. Last,
 * it starts a remote update check with the version code it read. The singleton holds the
 * application context, the plugin class loader and the plugin Resources across these steps.
 */
package com.dorlenex.hygrowingxopensdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.dorlenex.hygrowingxopensdk.config.HyGrowingXConfig;
import com.dorlenex.hygrowingxopensdk.constant.HyGrowingXOpenConst;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenLog;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenUtils;
import com.dorlenex.hygrowingxsdk.global.Global;
import com.dorlenex.hygrowingxsdk.utils.HyGrowingXErrorHandler;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HyGrowingXOpenSdk {
    private static final String TAG = "HyGrowingXOpenSdk";

    private static final String NAME_BASE_DEX_CLASS_LOADER = "dalvik.system.BaseDexClassLoader";
    private static final String FIELD_DEX_ELEMENTS = "dexElements";
    private static final String FIELD_PATH_LIST = "pathList";
    private static final String JAR_SUFFIX = ".jar";
    private static final String APK_SUFFIX = ".apk";
    private static final String ZIP_SUFFIX = ".zip";
    private static final String DEX_SUFFIX = ".dex";
    private Context mContext;
    private DexClassLoader dexClassLoader;
    private Resources resources;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly built object.
     */
    private volatile static HyGrowingXOpenSdk instance;

    public static HyGrowingXOpenSdk getInstance() {
        // The first null test skips the lock once the instance exists. The second test, taken
        // under the lock, stops two racing threads from both creating one.
        if (instance == null) {
            synchronized (HyGrowingXOpenSdk.class) {
                if (instance == null) {
                    instance = new HyGrowingXOpenSdk();
                }
            }
        }
        return instance;
    }


    private HyGrowingXOpenSdk() {

    }


    public void init(Context context, HyGrowingXConfig hyGrowingXConfig) {
        // The application context is kept rather than the caller's, so the singleton holds no
        // Activity.
        this.mContext = context.getApplicationContext();
        // Any positive level from the config is used as given; zero or a negative value falls back
        // to WarningLevel.
        if (hyGrowingXConfig.getLogLevel() > 0) {
            HyGrowingXOpenLog.setMaxLogLevel(hyGrowingXConfig.getLogLevel());
        } else {
            //默认3
            HyGrowingXOpenLog.setMaxLogLevel(HyGrowingXOpenLog.WarningLevel);
        }
        String apkFilePath = getJarPath();
        HyGrowingXOpenLog.Debug(TAG, "init: apkFilePath" + apkFilePath);
        // loadPluginJar reads mContext from the singleton, so init has to be called on
        // getInstance() for that field to be set.
        getInstance().loadPluginJar(apkFilePath);
        //反射初始化
        int hyGrowingXSdkVersionCode = 0;
        try {
            // Loaded through the app class loader, which only finds these classes once
            // loadPluginJar has merged the jar's dex elements into it.
            Class<?> buildConfigClass = mContext.getClassLoader().loadClass("com.dorlenex.hygrowingxsdk.BuildConfig");

            // 获取字段的java.lang.reflect.Field对象
            Field versionCodeField = buildConfigClass.getDeclaredField("VERSION_CODE");
            // The instance exists only as a receiver: Field.get ignores it when VERSION_CODE is a
            // static field. If any reflective step fails, the version code stays 0.
            Object buildConfig = buildConfigClass.newInstance();
            hyGrowingXSdkVersionCode = (int) versionCodeField.get(buildConfig);

            Class<?> aClass = mContext.getClassLoader().loadClass("com.dorlenex.hygrowingxsdk.sdk.HyGrowingXSdk");
            // The lookup needs this exact parameter list: a Context, this wrapper's version name
            // and code, then appId, appSecret, appKey and wxAppId in that order.
            Method method = aClass.getDeclaredMethod("init", new Class[]{Context.class, String.class, int.class, String.class, String.class, String.class, String.class});
            method.setAccessible(true);
            method.invoke(aClass.newInstance(), new Object[]{mContext, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, hyGrowingXConfig.getAppId(), hyGrowingXConfig.getAppSecret(), hyGrowingXConfig.getAppKey(), hyGrowingXConfig.getWxAppId()});
        } catch (Exception e) {
            e.printStackTrace();
            //删除文件
            File file = new File(apkFilePath);
            file.delete();
        }
        HyGrowingXOpenLog.Debug(TAG, "init: hyGrowingXSdkVersionCode:" + hyGrowingXSdkVersionCode);
        // Runs whether or not reflection succeeded, so after a failure the update check receives
        // version code 0.
        HyGrowingXOpenUtils.startUpdateRemote(mContext, hyGrowingXSdkVersionCode, hyGrowingXConfig.getAppId());

        try {
            // Class.forName throws when the class is absent rather than returning null. For apps
            // without the AndroidX ViewPager, the catch is therefore the path taken, and
            // Global.isUseAndroidx is left unchanged.
            boolean hasAndroidx = Class.forName("androidx.viewpager.widget.ViewPager") != null;
            if (hasAndroidx) {
                Global.isUseAndroidx = true;
            }
        } catch (Throwable e) {
            HyGrowingXErrorHandler.handler(e);
        }
    }

    private String getJarPath() {
        // With VERSION_NAME 1.1.17 the path is filesDir/1.1.17/hy_growingx_sdk.jar, so each new
        // wrapper version extracts into a directory of its own.
        File file = new File(mContext.getFilesDir().getAbsolutePath() + "/" + BuildConfig.VERSION_NAME + "/" + HyGrowingXOpenConst.PATCH_JAR_FILE);
        // An existing file is returned as it stands, with no check of its size or content.
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            try {
                // If copying throws an IOException, the path is still returned, and the file at it
                // may be empty or partly written.
                file.getParentFile().mkdirs();
                file.createNewFile();
                InputStream in = mContext.getAssets().open("hygrowingxopen" + "/" + HyGrowingXOpenConst.PATCH_JAR_FILE);
                HyGrowingXOpenUtils.createFileFromInputStream(in, file);
                HyGrowingXOpenLog.Debug(TAG, "getJarPath: " + in + " " + file + " " + file.exists());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file.getAbsolutePath();
        }

    }

    private void loadPluginJar(String dexPath) {
        // Private app directory that DexClassLoader uses as the output location for optimized dex.
        File fileDir = mContext.getDir("odex", Context.MODE_PRIVATE);
        // The app class loader is the parent, so this loader asks it first and only falls back to
        // the jar.
        dexClassLoader = new DexClassLoader(dexPath, fileDir.getAbsolutePath(), null, mContext.getClassLoader());
        //2.hook
        //2.1 得到系统的值
        try {
            // getDexElements reads the same two private fields from both loaders, because both
            // inherit them from BaseDexClassLoader.
            Object sysDexElements = getDexElements(mContext.getClassLoader());
            //2.2 得到上面jar包或者apk包里的dexElements数组
            Object jarDexElements = getDexElements(dexClassLoader);
            //合并两个数组
            Object pathListElements = combineElementArray(sysDexElements, jarDexElements);
            //将合并好的数组注入到系统引用中
            setDexElements(mContext.getClassLoader(), pathListElements);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //3 加载jar里的资源文件
        try {
            // The new AssetManager is given only the jar's path. The resulting Resources therefore
            // holds the jar's resources alone, with display metrics and configuration copied from
            // the app at this moment.
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            // 通过反射调用addAssetPath，只将mDexPath（外置插件）这一个路径添加进去
            addPath.invoke(assetManager, dexPath);

            resources = new Resources(assetManager, mContext.getResources().getDisplayMetrics(), mContext.getResources().getConfiguration());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取得dexElements属性
     *
     * @param classLoader 通过反射 对于 PathClassLoader /DexClassLoader 都可获取
     * @return dexElements数组
     */
    private Object getDexElements(ClassLoader classLoader)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        //PathClassLoader 是 BaseDexClassLoader 子类
        Class aBaseDexClassLoader = Class.forName(NAME_BASE_DEX_CLASS_LOADER);
        // pathList is declared on BaseDexClassLoader, so the field is looked up there and not on
        // the loader's own class. If the runtime lacks either field, NoSuchFieldException
        // propagates to loadPluginJar.
        Field field_pathList = aBaseDexClassLoader.getDeclaredField(FIELD_PATH_LIST);
        field_pathList.setAccessible(true);
        //获取 PathClassLoader.pathList
        Object o_pathList = field_pathList.get(classLoader);
        //获取 PathClassLoader.pathList.dexElements
        Field field_dexElements = o_pathList.getClass().getDeclaredField(FIELD_DEX_ELEMENTS);
        field_dexElements.setAccessible(true);
        return field_dexElements.get(o_pathList);
    }

    /**
     * 两个数组合并
     *
     * @param sysElements 系统已有的
     * @param jarElements 外置添加jar的
     * @return mElements 合并后数组
     */
    private Object combineElementArray(Object sysElements, Object jarElements) {
        // The element type comes from the app's array, so the merged array has the type the
        // dexElements field accepts. For example, 3 app elements and 1 jar element give length 4,
        // with the jar at index 0 and the app's at 1 to 3. Lookup scans in order, so a class in
        // the jar shadows one with the same name in the app.
        Class<?> componentType = sysElements.getClass().getComponentType();
        int i = Array.getLength(sysElements);
        int j = Array.getLength(jarElements);
        int k = i + j;
        Object mElements = Array.newInstance(componentType, k);
        System.arraycopy(jarElements, 0, mElements, 0, j);
        System.arraycopy(sysElements, 0, mElements, j, i);
        return mElements;
    }

    /**
     * 设置到PathClassLoader
     */
    private void setDexElements(ClassLoader classLoader, Object mElements)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        //PathClassLoader 是 BaseDexClassLoader 子类
        Class aBaseDexClassLoader = Class.forName(NAME_BASE_DEX_CLASS_LOADER);
        // Mirrors getDexElements but writes. It replaces the array reference held by the app
        // loader's pathList with the merged one.
        Field field_pathList = aBaseDexClassLoader.getDeclaredField(FIELD_PATH_LIST);
        field_pathList.setAccessible(true);
        //获取 PathClassLoader.pathList
        Object o_pathList = field_pathList.get(classLoader);
        //获取 PathClassLoader.pathList.dexElements
        Field field_dexElements = o_pathList.getClass().getDeclaredField(FIELD_DEX_ELEMENTS);
        field_dexElements.setAccessible(true);
        field_dexElements.set(o_pathList, mElements);
    }
}
