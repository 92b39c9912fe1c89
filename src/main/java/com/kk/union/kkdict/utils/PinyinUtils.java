package com.kk.union.kkdict.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The syllables of Mandarin pinyin (without tones; ü may be typed as v): checking and splitting
 * typed pinyin, suggestions, and the initials shown by PinyinActivity.
 */
public class PinyinUtils {
    private static final String[] ALL = ("a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu "
            + "ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu chua chuai chuan "
            + "chuang chui chun chuo ci cong cou cu cuan cui cun cuo da dai dan dang dao de dei den deng di dia dian diao die "
            + "ding diu dong dou du duan dui dun duo e ei en eng er fa fan fang fei fen feng fo fou fu ga gai gan gang gao ge "
            + "gei gen geng gong gou gu gua guai guan guang gui gun guo ha hai han hang hao he hei hen heng hong hou hu hua "
            + "huai huan huang hui hun huo ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun ka kai kan kang kao "
            + "ke kei ken keng kong kou ku kua kuai kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia lian liang "
            + "liao lie lin ling liu lo long lou lu luan lun luo lü lüe ma mai man mang mao me mei men meng mi mian miao mie "
            + "min ming miu mo mou mu na nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong nou nu nuan "
            + "nuo nü nüe o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou pu qi qia qian qiang qiao qie "
            + "qin qing qiong qiu qu quan que qun ran rang rao re ren reng ri rong rou ru rua ruan rui run ruo sa sai san sang "
            + "sao se sen seng sha shai shan shang shao she shei shen sheng shi shou shu shua shuai shuan shuang shui shun "
            + "shuo si song sou su suan sui sun suo ta tai tan tang tao te teng ti tian tiao tie ting tong tou tu tuan tui tun "
            + "tuo wa wai wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun ya yan "
            + "yang yao ye yi yin ying yo yong you yu yuan yue yun za zai zan zang zao ze zei zen zeng zha zhai zhan zhang "
            + "zhao zhe zhei zhen zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun "
            + "zuo").split(" ");

    public static class Syllable {
        public String text;

        Syllable(String text) {
            this.text = text;
        }
    }

    /**
     * The initial letters of PinyinActivity's buttons, a to z without i, u and v.
     */
    public static final List<Syllable> syllables = new ArrayList<Syllable>();
    public static final Map<String, Integer> syllableIndex = new HashMap<String, Integer>();

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            if (c != 'i' && c != 'u' && c != 'v') {
                syllableIndex.put(String.valueOf(c), syllables.size());
                syllables.add(new Syllable(String.valueOf(c)));
            }
        }
    }

    /**
     * The syllables that start with the given letters, in alphabetical order.
     */
    public static String[] getCharsForSyllable(String initial) {
        return startingWith(initial).toArray(new String[0]);
    }

    /**
     * True when the whole text is one or more syllables, e.g. "zhongguo".
     */
    public static boolean isPinyin(String text) {
        return text != null && !text.isEmpty() && split(normalize(text), 0, false) != null;
    }

    /**
     * True when the text is syllables followed by the start of one more, as while typing "zhongg".
     */
    public static boolean isValidPinyin(String text) {
        return text != null && !text.isEmpty() && split(normalize(text), 0, true) != null;
    }

    /**
     * The readings of a syllable by tone, as the characters' readings are written: tones 1 to 4
     * marked, then the neutral tone, e.g. "zhong" gives zhōng, zhóng, zhǒng, zhòng, zhong. Text
     * that is not one syllable is returned whole.
     */
    public static String[] splitSyllables(String text) {
        String syllable = text == null ? "" : normalize(text);
        if (Arrays.binarySearch(ALL, syllable) < 0) {
            return new String[]{text};
        }
        // The mark goes on a or e, on the o of "ou", else on the last vowel.
        int at = syllable.indexOf('a');
        if (at < 0) at = syllable.indexOf('e');
        if (at < 0) at = syllable.indexOf("ou");
        if (at < 0) {
            for (int i = 0; i < syllable.length(); i++) {
                if ("iou\u00FC".indexOf(syllable.charAt(i)) >= 0) at = i;
            }
        }
        String[] readings = new String[5];
        for (int tone = 0; tone < 4; tone++) {
            String marked = TONE_MARKS["aeiou\u00FC".indexOf(syllable.charAt(at))].substring(tone, tone + 1);
            readings[tone] = syllable.substring(0, at) + marked + syllable.substring(at + 1);
        }
        readings[4] = syllable;
        return readings;
    }

    private static final String[] TONE_MARKS = {"\u0101\u00E1\u01CE\u00E0", "\u0113\u00E9\u011B\u00E8",
            "\u012B\u00ED\u01D0\u00EC", "\u014D\u00F3\u01D2\u00F2", "\u016B\u00FA\u01D4\u00F9",
            "\u01D6\u01D8\u01DA\u01DC"};

    /**
     * Syllables to pick for text that is not pinyin: those starting with the text, else those
     * starting with its first letter.
     */
    public static List<String> suggestPinyin(String text) {
        String s = normalize(text == null ? "" : text);
        List<String> list = startingWith(s);
        if (list.isEmpty() && !s.isEmpty()) {
            list = startingWith(s.substring(0, 1));
        }
        return list;
    }

    /**
     * The syllables that start with the typed text.
     */
    public static List<String> getSyllableSuggestions(String text) {
        return startingWith(normalize(text));
    }

    /**
     * The syllables with the same initial as the typed text (zh, ch, sh or its first letter).
     */
    public static List<String> getInitialSuggestions(String text) {
        String s = normalize(text);
        if (s.isEmpty()) {
            return new ArrayList<String>(0);
        }
        String initial = s.length() > 1 && s.charAt(1) == 'h' && "zcs".indexOf(s.charAt(0)) >= 0
                ? s.substring(0, 2) : s.substring(0, 1);
        return startingWith(initial);
    }

    private static String normalize(String text) {
        return text.trim().toLowerCase().replace('v', '\u00FC');
    }

    private static List<String> startingWith(String prefix) {
        List<String> list = new ArrayList<String>();
        for (String s : ALL) {
            if (s.startsWith(prefix)) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Splits text from position start into whole syllables, longest first; with partialEnd the
     * last part may be the start of a syllable. Null when it cannot be split.
     */
    private static List<String> split(String text, int start, boolean partialEnd) {
        if (start == text.length()) {
            return new ArrayList<String>();
        }
        for (int end = Math.min(text.length(), start + 6); end > start; end--) {
            String part = text.substring(start, end);
            boolean whole = Arrays.binarySearch(ALL, part) >= 0;
            if (whole || (partialEnd && end == text.length() && !startingWith(part).isEmpty())) {
                List<String> rest = split(text, end, partialEnd);
                if (rest != null) {
                    rest.add(0, part);
                    return rest;
                }
            }
        }
        return null;
    }
}
