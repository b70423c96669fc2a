/*
 * Turns chat text containing bracketed face tokens such as "[微笑]" into SpannableStrings whose
 * tokens are drawn as images, through one lazily created instance. Three tables built in the
 * constructor drive it: a token-to-resource map for animated faces, a parallel token-to-resource
 * map for still images, and a set naming which resources in the animated map are themselves still
 * images. buildAnimatedMessage first counts recognised tokens, then either renders all of them as
 * still images cached by message text, or renders animated spans cached by message id.
 * buildStaticMessage always renders still images into that same text-keyed cache. clearCache
 * empties both caches, and onLowMemory calls it once the constructor has registered the instance
 * with the application.
 */
package org.alrenor.ui.common.gif;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alrenor.BxApplication;
import org.alrenor.OnLowMemoryListener;
import org.alrenor.R;

public class FaceManager implements OnLowMemoryListener {

    /**
     * Pixel width and height given to each still face drawable; as a static field it stays 0 until
     * the first getInstance call runs the constructor, which reads it from the gifSize dimension.
     */
    public static int faceSize;
    public static int maxCacheSize = 20;
    public static int minCacheSize = 3;
    private static FaceManager instance;
    /**
     * Group 0 runs from a '[' to the nearest ']' with at least one non-whitespace character
     * between and no whitespace anywhere, brackets included, so "a[微笑]b" yields "[微笑]" at start 1,
     * end 5, which is exactly the form of the map keys.
     */
    private final Pattern emojiPattern = Pattern.compile("\\[(\\S+?)\\]");
    /**
     * Exclusive upper bound on a match's length, brackets included, for it to receive a span;
     * every key in both maps has at most 5 characters, e.g. "[糗大了]" is 5 and "[NO]" is 4, so all
     * known tokens pass.
     */
    private final int maxEmojiLength;
    /**
     * Token to drawable resource for the animated path; some values are still resources, and each
     * of those must also be in staticFaceIdSet so it is not opened as a GIF stream.
     */
    private Map<String, Integer> gifFaceMap;
    /**
     * Same tokens in the same insertion order as gifFaceMap, each mapped to its still image; that
     * order defines the indexes used by getStaticFaceResId.
     */
    private Map<String, Integer> staticFaceMap;
    /**
     * Spans for messages with one to four recognised faces, keyed by msgId; entries stay until
     * clearCache empties the map.
     */
    private Map<Long, SpannableString> msgSpanCache;
    /**
     * Spans keyed by exact message text, filled both by buildStaticMessage and by the five-or-more
     * branch of buildAnimatedMessage; entries stay until clearCache.
     */
    private Map<String, SpannableString> textSpanCache;
    /**
     * Holds the still-image resource ids that appear as values in gifFaceMap, letting the animated
     * path attach them as plain ImageSpans instead of decoding them.
     */
    private Set<Integer> staticFaceIdSet;
    /**
     * Built on the first getStaticFaceResId call from staticFaceMap's values; null until then.
     */
    private int[] staticFaceIdArray;
    private Context appContext;
    private Resources resources;


    /**
     * The first call builds all tables, reads faceSize and registers the listener; later calls
     * return the same object.
     */
    public static FaceManager getInstance() {
        if (instance == null) {
            instance = new FaceManager();
        }
        return instance;
    }

    private FaceManager() {
        maxEmojiLength = 6;
        initFaceTables();
        initStaticFaceMap();
        msgSpanCache = new HashMap<Long, SpannableString>();
        textSpanCache = new HashMap<String, SpannableString>();
        appContext = BxApplication.getInstance().getBaseContext();
        resources = appContext.getResources();
        // Needs resources from the line above, so the context must be resolved first.
        faceSize = resources.getDimensionPixelSize(R.dimen.gifSize);
        // Registers for low-memory callbacks so onLowMemory can drop both span caches.
        BxApplication.getInstance().addListener(this);
    }

    /**
     * The set and the map must agree: here the set lists exactly the f_static resources used as
     * gifFaceMap values, so adding a still resource to the map means adding it to the set as well.
     */
    private void initFaceTables() {
        staticFaceIdSet = new HashSet<Integer>();
        staticFaceIdSet.add(R.drawable.f_static_016);
        staticFaceIdSet.add(R.drawable.f_static_037);
        staticFaceIdSet.add(R.drawable.f_static_038);
        staticFaceIdSet.add(R.drawable.f_static_039);
        staticFaceIdSet.add(R.drawable.f_static_057);
        staticFaceIdSet.add(R.drawable.f_static_062);
        staticFaceIdSet.add(R.drawable.f_static_063);
        staticFaceIdSet.add(R.drawable.f_static_064);
        staticFaceIdSet.add(R.drawable.f_static_065);
        staticFaceIdSet.add(R.drawable.f_static_067);
        staticFaceIdSet.add(R.drawable.f_static_070);
        staticFaceIdSet.add(R.drawable.f_static_071);
        staticFaceIdSet.add(R.drawable.f_static_076);
        staticFaceIdSet.add(R.drawable.f_static_077);
        staticFaceIdSet.add(R.drawable.f_static_078);
        staticFaceIdSet.add(R.drawable.f_static_090);
        staticFaceIdSet.add(R.drawable.f_static_092);
        staticFaceIdSet.add(R.drawable.f_static_094);

        // LinkedHashMap keeps insertion order, so callers iterating getGifFaceMap see faces in the
        // order listed here.
        gifFaceMap = new LinkedHashMap<String, Integer>();
        gifFaceMap.put("[微笑]", R.drawable.f001);
        gifFaceMap.put("[撇嘴]", R.drawable.f002);
        gifFaceMap.put("[色]", R.drawable.f003);
        gifFaceMap.put("[发呆]", R.drawable.f004);
        gifFaceMap.put("[得意]", R.drawable.f005);
        gifFaceMap.put("[流泪]", R.drawable.f006);
        gifFaceMap.put("[害羞]", R.drawable.f007);
        gifFaceMap.put("[闭嘴]", R.drawable.f008);
        gifFaceMap.put("[睡]", R.drawable.f009);
        gifFaceMap.put("[大哭]", R.drawable.f010);
        gifFaceMap.put("[尴尬]", R.drawable.f011);
        gifFaceMap.put("[发怒]", R.drawable.f012);
        gifFaceMap.put("[调皮]", R.drawable.f013);
        gifFaceMap.put("[龇牙]", R.drawable.f014);
        gifFaceMap.put("[惊讶]", R.drawable.f015);
        gifFaceMap.put("[难过]", R.drawable.f_static_016);
        gifFaceMap.put("[酷]", R.drawable.f017);
        gifFaceMap.put("[冷汗]", R.drawable.f018);
        gifFaceMap.put("[抓狂]", R.drawable.f019);
        gifFaceMap.put("[吐]", R.drawable.f020);
        gifFaceMap.put("[偷笑]", R.drawable.f021);
        gifFaceMap.put("[愉快]", R.drawable.f022);
        gifFaceMap.put("[白眼]", R.drawable.f023);
        gifFaceMap.put("[傲慢]", R.drawable.f024);
        gifFaceMap.put("[饥饿]", R.drawable.f025);
        gifFaceMap.put("[困]", R.drawable.f026);
        gifFaceMap.put("[惊恐]", R.drawable.f027);
        gifFaceMap.put("[流汗]", R.drawable.f028);
        gifFaceMap.put("[憨笑]", R.drawable.f029);
        gifFaceMap.put("[悠闲]", R.drawable.f030);
        gifFaceMap.put("[奋斗]", R.drawable.f031);
        gifFaceMap.put("[咒骂]", R.drawable.f032);
        gifFaceMap.put("[疑问]", R.drawable.f033);
        gifFaceMap.put("[嘘]", R.drawable.f034);
        gifFaceMap.put("[晕]", R.drawable.f035);
        gifFaceMap.put("[疯了]", R.drawable.f036);
        gifFaceMap.put("[衰]", R.drawable.f_static_037);
        gifFaceMap.put("[骷髅]", R.drawable.f_static_038);
        gifFaceMap.put("[敲打]", R.drawable.f_static_039);
        gifFaceMap.put("[再见]", R.drawable.f040);
        gifFaceMap.put("[擦汗]", R.drawable.f041);
        gifFaceMap.put("[抠鼻]", R.drawable.f042);
        gifFaceMap.put("[鼓掌]", R.drawable.f043);
        gifFaceMap.put("[糗大了]", R.drawable.f044);
        gifFaceMap.put("[坏笑]", R.drawable.f045);
        gifFaceMap.put("[左哼哼]", R.drawable.f046);
        gifFaceMap.put("[右哼哼]", R.drawable.f047);
        gifFaceMap.put("[哈欠]", R.drawable.f048);
        gifFaceMap.put("[鄙视]", R.drawable.f049);
        gifFaceMap.put("[大兵]", R.drawable.f050);
        gifFaceMap.put("[快哭了]", R.drawable.f051);
        gifFaceMap.put("[阴险]", R.drawable.f052);
        gifFaceMap.put("[亲亲]", R.drawable.f053);
        gifFaceMap.put("[吓]", R.drawable.f054);
        gifFaceMap.put("[可怜]", R.drawable.f055);
        gifFaceMap.put("[菜刀]", R.drawable.f056);
        gifFaceMap.put("[西瓜]", R.drawable.f_static_057);
        gifFaceMap.put("[啤酒]", R.drawable.f058);
        gifFaceMap.put("[篮球]", R.drawable.f059);
        gifFaceMap.put("[乒乓]", R.drawable.f060);
        gifFaceMap.put("[咖啡]", R.drawable.f061);
        gifFaceMap.put("[饭]", R.drawable.f_static_062);
        gifFaceMap.put("[猪头]", R.drawable.f_static_063);
        gifFaceMap.put("[玫瑰]", R.drawable.f_static_064);
        gifFaceMap.put("[凋谢]", R.drawable.f_static_065);
        gifFaceMap.put("[嘴唇]", R.drawable.f066);
        gifFaceMap.put("[爱心]", R.drawable.f_static_067);
        gifFaceMap.put("[心碎]", R.drawable.f068);
        gifFaceMap.put("[蛋糕]", R.drawable.f069);
        gifFaceMap.put("[闪电]", R.drawable.f_static_070);
        gifFaceMap.put("[炸弹]", R.drawable.f_static_071);
        gifFaceMap.put("[刀]", R.drawable.f072);
        gifFaceMap.put("[足球]", R.drawable.f073);
        gifFaceMap.put("[瓢虫]", R.drawable.f074);
        gifFaceMap.put("[便便]", R.drawable.f075);
        gifFaceMap.put("[月亮]", R.drawable.f_static_076);
        gifFaceMap.put("[太阳]", R.drawable.f_static_077);
        gifFaceMap.put("[礼物]", R.drawable.f_static_078);
        gifFaceMap.put("[拥抱]", R.drawable.f079);
        gifFaceMap.put("[强]", R.drawable.f080);
        gifFaceMap.put("[弱]", R.drawable.f081);
        gifFaceMap.put("[握手]", R.drawable.f082);
        gifFaceMap.put("[胜利]", R.drawable.f083);
        gifFaceMap.put("[抱拳]", R.drawable.f084);
        gifFaceMap.put("[勾引]", R.drawable.f085);
        gifFaceMap.put("[拳头]", R.drawable.f086);
        gifFaceMap.put("[差劲]", R.drawable.f087);
        gifFaceMap.put("[爱你]", R.drawable.f088);
        gifFaceMap.put("[NO]", R.drawable.f089);
        gifFaceMap.put("[OK]", R.drawable.f_static_090);
        gifFaceMap.put("[爱情]", R.drawable.f091);
        gifFaceMap.put("[飞吻]", R.drawable.f_static_092);
        gifFaceMap.put("[跳跳]", R.drawable.f093);
        gifFaceMap.put("[发抖]", R.drawable.f_static_094);
        gifFaceMap.put("[怄火]", R.drawable.f095);
        gifFaceMap.put("[转圈]", R.drawable.f096);
        gifFaceMap.put("[磕头]", R.drawable.f097);
        gifFaceMap.put("[回头]", R.drawable.f098);
        gifFaceMap.put("[跳绳]", R.drawable.f099);
        gifFaceMap.put("[投降]", R.drawable.f100);
    }

    /**
     * Keys match gifFaceMap key for key and in the same order, so any token recognised on the
     * animated path also has a still image.
     */
    private void initStaticFaceMap() {
        staticFaceMap = new LinkedHashMap<String, Integer>();
        staticFaceMap.put("[微笑]", R.drawable.f_static_001);
        staticFaceMap.put("[撇嘴]", R.drawable.f_static_002);
        staticFaceMap.put("[色]", R.drawable.f_static_003);
        staticFaceMap.put("[发呆]", R.drawable.f_static_004);
        staticFaceMap.put("[得意]", R.drawable.f_static_005);
        staticFaceMap.put("[流泪]", R.drawable.f_static_006);
        staticFaceMap.put("[害羞]", R.drawable.f_static_007);
        staticFaceMap.put("[闭嘴]", R.drawable.f_static_008);
        staticFaceMap.put("[睡]", R.drawable.f_static_009);
        staticFaceMap.put("[大哭]", R.drawable.f_static_010);
        staticFaceMap.put("[尴尬]", R.drawable.f_static_011);
        staticFaceMap.put("[发怒]", R.drawable.f_static_012);
        staticFaceMap.put("[调皮]", R.drawable.f_static_013);
        staticFaceMap.put("[龇牙]", R.drawable.f_static_014);
        staticFaceMap.put("[惊讶]", R.drawable.f_static_015);
        staticFaceMap.put("[难过]", R.drawable.f_static_016);
        staticFaceMap.put("[酷]", R.drawable.f_static_017);
        staticFaceMap.put("[冷汗]", R.drawable.f_static_018);
        staticFaceMap.put("[抓狂]", R.drawable.f_static_019);
        staticFaceMap.put("[吐]", R.drawable.f_static_020);
        staticFaceMap.put("[偷笑]", R.drawable.f_static_021);
        staticFaceMap.put("[愉快]", R.drawable.f_static_022);
        staticFaceMap.put("[白眼]", R.drawable.f_static_023);
        staticFaceMap.put("[傲慢]", R.drawable.f_static_024);
        staticFaceMap.put("[饥饿]", R.drawable.f_static_025);
        staticFaceMap.put("[困]", R.drawable.f_static_026);
        staticFaceMap.put("[惊恐]", R.drawable.f_static_027);
        staticFaceMap.put("[流汗]", R.drawable.f_static_028);
        staticFaceMap.put("[憨笑]", R.drawable.f_static_029);
        staticFaceMap.put("[悠闲]", R.drawable.f_static_030);
        staticFaceMap.put("[奋斗]", R.drawable.f_static_031);
        staticFaceMap.put("[咒骂]", R.drawable.f_static_032);
        staticFaceMap.put("[疑问]", R.drawable.f_static_033);
        staticFaceMap.put("[嘘]", R.drawable.f_static_034);
        staticFaceMap.put("[晕]", R.drawable.f_static_035);
        staticFaceMap.put("[疯了]", R.drawable.f_static_036);
        staticFaceMap.put("[衰]", R.drawable.f_static_037);
        staticFaceMap.put("[骷髅]", R.drawable.f_static_038);
        staticFaceMap.put("[敲打]", R.drawable.f_static_039);
        staticFaceMap.put("[再见]", R.drawable.f_static_040);
        staticFaceMap.put("[擦汗]", R.drawable.f_static_041);
        staticFaceMap.put("[抠鼻]", R.drawable.f_static_042);
        staticFaceMap.put("[鼓掌]", R.drawable.f_static_043);
        staticFaceMap.put("[糗大了]", R.drawable.f_static_044);
        staticFaceMap.put("[坏笑]", R.drawable.f_static_045);
        staticFaceMap.put("[左哼哼]", R.drawable.f_static_046);
        staticFaceMap.put("[右哼哼]", R.drawable.f_static_047);
        staticFaceMap.put("[哈欠]", R.drawable.f_static_048);
        staticFaceMap.put("[鄙视]", R.drawable.f_static_049);
        staticFaceMap.put("[大兵]", R.drawable.f_static_050);
        staticFaceMap.put("[快哭了]", R.drawable.f_static_051);
        staticFaceMap.put("[阴险]", R.drawable.f_static_052);
        staticFaceMap.put("[亲亲]", R.drawable.f_static_053);
        staticFaceMap.put("[吓]", R.drawable.f_static_054);
        staticFaceMap.put("[可怜]", R.drawable.f_static_055);
        staticFaceMap.put("[菜刀]", R.drawable.f_static_056);
        staticFaceMap.put("[西瓜]", R.drawable.f_static_057);
        staticFaceMap.put("[啤酒]", R.drawable.f_static_058);
        staticFaceMap.put("[篮球]", R.drawable.f_static_059);
        staticFaceMap.put("[乒乓]", R.drawable.f_static_060);
        staticFaceMap.put("[咖啡]", R.drawable.f_static_061);
        staticFaceMap.put("[饭]", R.drawable.f_static_062);
        staticFaceMap.put("[猪头]", R.drawable.f_static_063);
        staticFaceMap.put("[玫瑰]", R.drawable.f_static_064);
        staticFaceMap.put("[凋谢]", R.drawable.f_static_065);
        staticFaceMap.put("[嘴唇]", R.drawable.f_static_066);
        staticFaceMap.put("[爱心]", R.drawable.f_static_067);
        staticFaceMap.put("[心碎]", R.drawable.f_static_068);
        staticFaceMap.put("[蛋糕]", R.drawable.f_static_069);
        staticFaceMap.put("[闪电]", R.drawable.f_static_070);
        staticFaceMap.put("[炸弹]", R.drawable.f_static_071);
        staticFaceMap.put("[刀]", R.drawable.f_static_072);
        staticFaceMap.put("[足球]", R.drawable.f_static_073);
        staticFaceMap.put("[瓢虫]", R.drawable.f_static_074);
        staticFaceMap.put("[便便]", R.drawable.f_static_075);
        staticFaceMap.put("[月亮]", R.drawable.f_static_076);
        staticFaceMap.put("[太阳]", R.drawable.f_static_077);
        staticFaceMap.put("[礼物]", R.drawable.f_static_078);
        staticFaceMap.put("[拥抱]", R.drawable.f_static_079);
        staticFaceMap.put("[强]", R.drawable.f_static_080);
        staticFaceMap.put("[弱]", R.drawable.f_static_081);
        staticFaceMap.put("[握手]", R.drawable.f_static_082);
        staticFaceMap.put("[胜利]", R.drawable.f_static_083);
        staticFaceMap.put("[抱拳]", R.drawable.f_static_084);
        staticFaceMap.put("[勾引]", R.drawable.f_static_085);
        staticFaceMap.put("[拳头]", R.drawable.f_static_086);
        staticFaceMap.put("[差劲]", R.drawable.f_static_087);
        staticFaceMap.put("[爱你]", R.drawable.f_static_088);
        staticFaceMap.put("[NO]", R.drawable.f_static_089);
        staticFaceMap.put("[OK]", R.drawable.f_static_090);
        staticFaceMap.put("[爱情]", R.drawable.f_static_091);
        staticFaceMap.put("[飞吻]", R.drawable.f_static_092);
        staticFaceMap.put("[跳跳]", R.drawable.f_static_093);
        staticFaceMap.put("[发抖]", R.drawable.f_static_094);
        staticFaceMap.put("[怄火]", R.drawable.f_static_095);
        staticFaceMap.put("[转圈]", R.drawable.f_static_096);
        staticFaceMap.put("[磕头]", R.drawable.f_static_097);
        staticFaceMap.put("[回头]", R.drawable.f_static_098);
        staticFaceMap.put("[跳绳]", R.drawable.f_static_099);
        staticFaceMap.put("[投降]", R.drawable.f_static_100);
    }

    /**
     * Takes a resource id, not a token, so a getGifFaceId result can be tested directly; true only
     * for ids placed in staticFaceIdSet.
     */
    public boolean isStaticFace(Integer resId) {
        return staticFaceIdSet.contains(resId);
    }

    /**
     * Returns the still resource at a position in staticFaceMap's insertion order, e.g. index 0
     * gives f_static_001, index 99 gives f_static_100 and index 100 or more gives -1; index must
     * not be negative, since that is not checked before the array read.
     */
    public int getStaticFaceResId(int index) {
        if(staticFaceIdArray==null){
            // values() iterates in insertion order, which is what fixes the index-to-face mapping.
            Object[] objs=staticFaceMap.values().toArray();
            staticFaceIdArray=new int[objs.length];
            int idx=0;
            for(Object o:objs){
                staticFaceIdArray[idx++]=(Integer)o;
            }
        }
        return index>=staticFaceIdArray.length?-1:staticFaceIdArray[index];
    }

    /**
     * Lookup is exact string equality on the bracketed token, so "[ 微笑]" or "微笑" without brackets
     * gives -1.
     */
    public int getStaticFaceId(String faceStr) {
        return staticFaceMap.containsKey(faceStr) ? staticFaceMap.get(faceStr) : -1;
    }

    /**
     * Returns -1 for any token not in gifFaceMap, the same sentinel the builders test against.
     */
    public int getGifFaceId(String faceStr) {
        return gifFaceMap.containsKey(faceStr) ? gifFaceMap.get(faceStr) : -1;
    }

    /**
     * Returns the live field rather than a copy, so a caller's change alters every later lookup.
     */
    public Map<String, Integer> getGifFaceMap() {
        return gifFaceMap;
    }

    public Map<String, Integer> getStaticFaceMap() {
        return staticFaceMap;
    }

    /**
     * Later builds recreate spans from scratch; System.gc only requests a collection and does not
     * wait for one.
     */
    public void clearCache() {
        if (textSpanCache != null) {
            textSpanCache.clear();
        }
        if (msgSpanCache != null) {
            msgSpanCache.clear();
        }
        System.gc();
    }

    /**
     * Returns null for null or empty text, plain spanned text (uncached) when no token is
     * recognised, and otherwise spans chosen by face count; e.g. "hi[微笑]" has one match at 2..6
     * found in gifFaceMap, so it takes the animated branch and is cached under msgId. textView is
     * only reached through weak references in animation listeners.
     */
    public SpannableString buildAnimatedMessage(String message, final TextView textView, Long msgId) {
        SpannableString value;
        if (TextUtils.isEmpty(message)) {
            value = null;
        } else {
            value = SpannableString.valueOf(message);
            Matcher localMatcher = emojiPattern.matcher(value);
            int emojiCnt = 0;
            // First pass only counts matches shorter than 8 characters whose exact text is a
            // gifFaceMap key; no span is set yet, and since no key exceeds 5 characters this
            // admits the same tokens as the later maxEmojiLength checks.
            while (localMatcher.find()) {
                int start = localMatcher.start();
                int end = localMatcher.end();
                if (end - start < 8) {
                    String faceStr = localMatcher.group(0);
                    int faceId = getGifFaceId(faceStr);
                    if (-1 != faceId) {
                        emojiCnt++;
                    }
                }
            }
            // A count of 0 skips both caches and returns the unspanned SpannableString.
            if (emojiCnt > 0) {
                // The counting loop consumed the matcher; without reset the next find() would
                // return false and no span would be attached.
                localMatcher.reset();
                // Messages with many faces get static images, cached by text
                if (emojiCnt >= 5) {
                    // A hit may be an entry built by buildStaticMessage, which is equivalent
                    // because both build the same still-image spans for the same text.
                    if (textSpanCache.containsKey(message)) {
                        value = textSpanCache.get(message);
                    } else {
                        // Example: five "[微笑]" in a row give a count of 5, so each becomes
                        // f_static_001 from staticFaceMap instead of the animated f001.
                        while (localMatcher.find()) {
                            String faceStr = localMatcher.group(0);
                            int start = localMatcher.start();
                            int end = localMatcher.end();
                            if (end - start < maxEmojiLength) {
                                int face = getStaticFaceId(faceStr);
                                if (-1 != face) {
                                    Drawable drawable = resources.getDrawable(face);
                                    // A new Drawable has empty bounds and ImageSpan sizes itself
                                    // from them, so without setBounds the face would take no
                                    // space; each face becomes a faceSize square.
                                    drawable.setBounds(0, 0, faceSize, faceSize);
                                    ImageSpan localImageSpan = new ImageSpan(drawable,
                                            ImageSpan.ALIGN_BOTTOM);
                                    // SPAN_INCLUSIVE_INCLUSIVE makes text inserted at either edge
                                    // of the token join the span; setting spans does not change
                                    // the characters, so the running matcher stays valid.
                                    value.setSpan(localImageSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                            }
                        }
                        textSpanCache.put(message, value);
                    }
                } else {
                    // A hit is decided by msgId alone without comparing text, so one id must
                    // always stand for one message text; HashMap accepts a null msgId, which then
                    // acts as one shared key. A hit also keeps the listeners tied to the TextView
                    // passed when the entry was built, not the current argument.
                    if (msgSpanCache.containsKey(msgId)) {
                        value = msgSpanCache.get(msgId);
                    } else {
                        while (localMatcher.find()) {
                            String faceStr = localMatcher.group(0);
                            int start = localMatcher.start();
                            int end = localMatcher.end();
                            if (end - start < maxEmojiLength) {
                                int face = getGifFaceId(faceStr);
                                if (-1 != face) {
                                    // Still resources take the ImageSpan route; every other
                                    // resource is read as a raw stream for AnimatedGifDrawable to
                                    // decode.
                                    if (isStaticFace(face)) {
                                        Drawable drawable = resources.getDrawable(face);
                                        drawable.setBounds(0, 0, faceSize, faceSize);
                                        ImageSpan localImageSpan = new ImageSpan(drawable,
                                                ImageSpan.ALIGN_BOTTOM);
                                        value.setSpan(localImageSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    } else {
                                        // The weak reference lets the TextView be collected while
                                        // a cached span still holds this listener; after that,
                                        // updates do nothing.
                                        final WeakReference<TextView> viewRef = new WeakReference<TextView>(textView);
                                        SoftReference<AnimatedImageSpan> ref = new SoftReference<AnimatedImageSpan>(
                                                new AnimatedImageSpan(
                                                        new AnimatedGifDrawable(
                                                                appContext.getResources().openRawResource(face),
                                                                new AnimatedGifDrawable.UpdateListener() {
                                                                    @Override
                                                                    public void onUpdate() {
                                                                        // postInvalidate queues a redraw of the whole
                                                                        // TextView and may be called from any thread.
                                                                        TextView view = viewRef.get();
                                                                        if (view != null) {
                                                                            view.postInvalidate();
                                                                        }
                                                                    }
                                                                })));
                                        value.setSpan(ref.get(), start, end,
                                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    }
                                }
                            }
                        }
                        // Cached even if no animated span was added, so later calls with this
                        // msgId skip all matching.
                        msgSpanCache.put(msgId, value);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Renders every recognised token as a still image whatever the count and caches by text, so
     * repeated calls with identical text return the same SpannableString object; null or empty
     * text gives null.
     */
    public SpannableString buildStaticMessage(String message) {
        SpannableString value;
        if (TextUtils.isEmpty(message)) {
            value = null;
        } else {
            if (textSpanCache.containsKey(message)) {
                value = textSpanCache.get(message);
            } else {
                value = SpannableString.valueOf(message);
                Matcher localMatcher = emojiPattern.matcher(value);
                while (localMatcher.find()) {
                    String faceStr = localMatcher.group(0);
                    int start = localMatcher.start();
                    int end = localMatcher.end();
                    // Same length limit as the animated path, so the two builders accept the same
                    // tokens.
                    if (end - start < maxEmojiLength) {
                        int face = getStaticFaceId(faceStr);
                        if (-1 != face) {
                            Drawable drawable = resources.getDrawable(face);
                            drawable.setBounds(0, 0, faceSize, faceSize);
                            ImageSpan localImageSpan = new ImageSpan(drawable,
                                    ImageSpan.ALIGN_BOTTOM);
                            value.setSpan(localImageSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
                // Stored even when no token was recognised, unlike buildAnimatedMessage, which
                // leaves zero-face text uncached.
                textSpanCache.put(message, value);
            }
        }
        return value;
    }

    /**
     * Clears both span caches when the application reports low memory to this registered listener.
     */
    @Override
    public void onLowMemory() {
        clearCache();
    }
}
