/*
 * Keeps the article search filter and cached category lists in a private SharedPreferences file,
 * and refreshes those lists from the network when the stored sync time is more than three days
 * old. getInstance must run first, since it sets the static context and prefs that every other
 * method reads. getSearchCondition and selectType lazily load one static SearchCondition from
 * prefs, and that load calls syncIfStale, which queues four Volley requests whose replies
 * overwrite the cached category strings. Callers edit the shared condition and persist it with
 * saveCondition; loadCategories splits the cached strings, and getWordRangeArray maps the arrange
 * index to a row of WORD_RANGES.
 */
package com.kk.union.kkyuwen.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.ArticleTypeRequest;
import com.kk.union.util.Logger2;

public class ArticleSearchPref {

    /**
     * These values are stored under KEY_TYPE; loadCategories reads cached lists only for
     * TYPE_TICAI and TYPE_RES, and any other type gets the empty-string result.
     */
    public static final int TYPE_TICAI = 1;
    public static final int TYPE_RES = 2;
    public static final int TYPE_THIRD = 3;
    public static final int TYPE_FOURTH = 4;
    public static final int RANGE_NONE = -1;
    public static final int RANGE_LIMIT_MAX = 9999;
	public static final int RANGE_LIMIT_200 = 200;
    public static final int RANGE_LIMIT_400 = 400;
    public static final int RANGE_LIMIT_800 = 800;
    public static final int RANGE_LIMIT_1000 = 1000;
    private static final String TAG = "ArticleSearchPref";
    /**
     * Rows are [lower, upper] pairs indexed by SearchCondition.arrange: row 0 has RANGE_NONE at
     * both ends, row 1 only at the lower end, and rows 2 to 5 run 200–400, 400–800, 800–1000 and
     * 1000–9999.
     */
    public static final int[][] WORD_RANGES = {{RANGE_NONE, RANGE_NONE}, {RANGE_NONE, RANGE_LIMIT_200}, {RANGE_LIMIT_200, RANGE_LIMIT_400}, {RANGE_LIMIT_400, RANGE_LIMIT_800}, {RANGE_LIMIT_800, RANGE_LIMIT_1000}, {RANGE_LIMIT_1000, RANGE_LIMIT_MAX}};
    /**
     * 3 * 24 * 3600 * 1000 = 259,200,000 ms, the elapsed time that syncIfStale compares against.
     */
    private static final long SYNC_INTERVAL_MS = 3 * 24 * 3600 * 1000L; // 分类列表最多刷新时间间隔，3天
    /**
     * All the state fields are static, so every caller shares one context, one prefs object and
     * one cached condition; appContext is replaced on each getInstance call.
     */
    private static Context appContext;
    private static ArticleSearchPref instance;
    private static SearchCondition searchCondition;
    private static SharedPreferences prefs;

    private static final String PREF_NAME = "share_search";
    private static final String KEY_LAST_SYNC = "last_sync";
    private static final String KEY_TYPE = "type";
    private static final String KEY_GRADE = "grade";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_MIN = "min";
    private static final String KEY_MAX = "max";
    private static final String KEY_ARRANGE = "arrange";
    private static final String KEY_TICAI_1 = "ticai_1";
    private static final String TICAI_2_KEY = "ticai_2";
    private static final String TICAI_3_KEY = "ticai_3";
    private static final String RES_KEY = "res";

    private ArticleSearchPref(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Creates the instance and opens prefs only once, but always stores the latest application
     * context; it must precede the other methods because loadCondition, saveCondition and
     * loadCategories read prefs without a null check.
     */
    public static ArticleSearchPref getInstance(Context context) {
        appContext = context.getApplicationContext();

        if (instance == null) {
            instance = new ArticleSearchPref(context);
        }
        if (prefs == null) {
            prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * Returns the same shared object on every call, so edits by one caller are seen by all; they
     * reach storage only through saveCondition.
     */
    public SearchCondition getSearchCondition() {
        if (searchCondition == null) {
            searchCondition = loadCondition();
        }
        return searchCondition;
    }

    /**
     * Loads the condition if needed, then changes its type in memory only; nothing is written to
     * prefs here.
     */
    public SearchCondition selectType(int type) {
        if (searchCondition == null) {
            searchCondition = loadCondition();
        }

        // When the type changes, category becomes "全部", so the type lists all its articles
        // until a category is chosen.
        if (searchCondition.getType() != type) {
            // 切换了资源类型，分类重置为全部
            searchCondition.setType(type);
            searchCondition.setCategory(appContext.getResources().getString(R.string.yuwen_article_category_all));
        }

        // An empty but non-null category is replaced by the same default text loadCondition uses,
        // so "" becomes "不限体裁"; null is left as is.
        if (searchCondition.getCategory() != null && searchCondition.getCategory().isEmpty()) {
            searchCondition.setCategory("不限体裁");
        }

        return searchCondition;
    }

    /**
     * Runs the staleness check first so a refresh can be queued, then reuses the existing object
     * if there is one and overwrites every field with stored values or defaults: type TICAI, grade
     * 1, category "不限体裁", min and max RANGE_NONE, arrange 0. Network replies arrive later, so
     * freshly fetched categories show up only in a later loadCategories call.
     */
    private SearchCondition loadCondition() {
        // A missing context only logs a warning; execution continues and depends on prefs having
        // been set.
        if (appContext == null) {
            Logger2.warn("getInstance() not called");
        }
        syncIfStale();

        if (searchCondition == null) {
            searchCondition = new SearchCondition();
        }
        searchCondition.setType(prefs.getInt(KEY_TYPE, TYPE_TICAI));
        searchCondition.setGrade(prefs.getInt(KEY_GRADE, 1));
        searchCondition.setCategory(prefs.getString(KEY_CATEGORY, "不限体裁"));
        searchCondition.setMin(prefs.getInt(KEY_MIN, RANGE_NONE));
        searchCondition.setMax(prefs.getInt(KEY_MAX, RANGE_NONE));
        searchCondition.setArrange(prefs.getInt(KEY_ARRANGE, 0));

        return searchCondition;
    }

    /**
     * Writes all six fields through one editor; apply() updates the in-memory prefs at once and
     * the disk in the background, so a following loadCondition sees the new values.
     */
    public void saveCondition(SearchCondition condition) {
        if (appContext == null) {
            Logger2.warn("getInstance() not called");
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_TYPE, condition.getType());
        editor.putInt(KEY_GRADE, condition.getGrade());
        editor.putString(KEY_CATEGORY, condition.getCategory());
        editor.putInt(KEY_MIN, condition.getMin());
        editor.putInt(KEY_MAX, condition.getMax());
        editor.putInt(KEY_ARRANGE, condition.getArrange());
        editor.apply();
    }

    /**
     * Compares the label with five string resources in order: junior gives 1, senior 2, senior
     * high 3, the demo type 1 and the res type 2; any other text, including null, gives 0. Junior
     * is checked first, so if two resources share a text the earlier branch wins.
     */
    public static int gradeOf(Context context, String grade) {
        int result = 0;
        String str_grade_junior = context.getResources().getString(R.string.yuwen_article_grade_junior);
        String str_grade_senior = context.getResources().getString(R.string.yuwen_article_grade_senior);
        String str_type_senior_high = context.getResources().getString(R.string.yuwen_article_grade_senior_high);
        String str_type_demo = context.getResources().getString(R.string.yuwen_article_type_demo);
        String str_type_res = context.getResources().getString(R.string.yuwen_article_type_res);

        if (str_grade_junior.equals(grade)) {
            result = 1;
        } else if (str_grade_senior.equals(grade)) {
            result = 2;
        } else if (str_type_senior_high.equals(grade)) {
            result = 3;
        } else if (str_type_demo.equals(grade)) {
            result = 1;
        } else if (str_type_res.equals(grade)) {
            result = 2;
        }
        return result;
    }

    /**
     * Chooses the cached comma-separated string by type and, for TYPE_TICAI, by grade 1 to 3. Any
     * other type or grade leaves it as "", and "".split(",") yields a one-element array holding an
     * empty string, not an empty array; "a,b," yields {"a", "b"} because split drops trailing
     * empty parts.
     */
    public String[] loadCategories(int type, int grade) {
        String strCategories = "";

        if (type == TYPE_RES) {
            strCategories = prefs.getString(RES_KEY, "");
        } else if (type == TYPE_TICAI) {
			switch (grade) {
			case 1:
				strCategories = prefs.getString(KEY_TICAI_1, "");
				break;
			case 2:
				strCategories = prefs.getString(TICAI_2_KEY, "");
				break;
            case 3:
                strCategories = prefs.getString(TICAI_3_KEY, "");
                break;
			default:
				Logger2.logUnexpected();
				break;
			}
		}

        return strCategories.split(",");
    }

    /**
     * lastSync defaults to 0 when nothing is stored, so the difference is then the whole current
     * epoch time and a fetch is queued; otherwise a fetch runs once more than 259,200,000 ms have
     * passed.
     */
    private void syncIfStale() {
        final SharedPreferences prefs = ArticleSearchPref.prefs;
        long lastSync = prefs.getLong(KEY_LAST_SYNC, 0);
        if (System.currentTimeMillis() - lastSync > SYNC_INTERVAL_MS) {
            fetchArticleTypes();
        }
    }

    /**
     * Builds four requests, one per cached key (ticai_1, ticai_2, ticai_3 and res); each success
     * handler compares the reply with the stored string and writes only when they differ, and each
     * failure is only logged, leaving the old cache in place.
     */
    private void fetchArticleTypes() {
		final ArticleTypeRequest ticai1Request = new ArticleTypeRequest(1, 1, new Response.Listener<ArticleTypeRequest.ResourceType>() {
            @Override
            public void onResponse(ArticleTypeRequest.ResourceType response) {
                String strCategories = response.data;
                String strCategoriesLocal = prefs.getString(KEY_TICAI_1, "");
                if (!strCategories.equals(strCategoriesLocal)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(KEY_TICAI_1, strCategories);
                    editor.apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error.getMessage());
            }
        });
		final ArticleTypeRequest ticai2Request = new ArticleTypeRequest(2, 1, new Response.Listener<ArticleTypeRequest.ResourceType>() {
            @Override
            public void onResponse(ArticleTypeRequest.ResourceType response) {
                String strCategories = response.data;
                String strCategoriesLocal = prefs.getString(TICAI_2_KEY, "");
                if (!strCategories.equals(strCategoriesLocal)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(TICAI_2_KEY, strCategories);
                    editor.apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error.getMessage());
            }
        });
		final ArticleTypeRequest ticai3Request = new ArticleTypeRequest(3, 1, new Response.Listener<ArticleTypeRequest.ResourceType>() {
            @Override
            public void onResponse(ArticleTypeRequest.ResourceType response) {
                String strCategories = response.data;
                String strCategoriesLocal = prefs.getString(TICAI_3_KEY, "");
                if (!strCategories.equals(strCategoriesLocal)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(TICAI_3_KEY, strCategories);
                    editor.apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error.getMessage());
            }
        });
        final ArticleTypeRequest resRequest = new ArticleTypeRequest(0, 2, new Response.Listener<ArticleTypeRequest.ResourceType>() {
            @Override
            public void onResponse(ArticleTypeRequest.ResourceType response) {
                String strCategories = response.data;
                String strCategoriesLocal = prefs.getString(RES_KEY, "");
                if (!strCategories.equals(strCategoriesLocal)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(RES_KEY, strCategories);
                    editor.apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error.getMessage());
            }
        });

        // When no queue exists yet the four requests are discarded, and the next loadCondition
        // call tries again.
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
			queue.add(ticai1Request);
			queue.add(ticai2Request);
			queue.add(ticai3Request);
			queue.add(resRequest);
        }
    }

    /**
     * Returns null when the condition is null or arrange is negative; otherwise returns the
     * WORD_RANGES row itself, not a copy, so arrange 3 gives {400, 800}. arrange must stay within
     * 0 to 5, the table's rows, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    public static int[] getWordRangeArray(SearchCondition condition) {
        int[] range = null;
        if (condition != null && condition.getArrange() >= 0) {
            range = WORD_RANGES[condition.getArrange()];
            Log.d(TAG, "getWordRangeArray, range: " + range[0] + "," + range[1]);
        }
        return range;
    }

	/**
	 * Holder for one search filter; the copy constructor copies all six fields, so a caller can
	 * edit a copy without touching the shared condition held by ArticleSearchPref.
	 */
	public static class SearchCondition {
		private int type;
        private int grade;
        private String category;
        private int min;
        private int max;
		private int arrange;

		public SearchCondition() {
		}

		public SearchCondition(SearchCondition condition) {
			this.type = condition.getType();
			this.grade = condition.getGrade();
			this.category = condition.getCategory();
			this.min = condition.getMin();
			this.max = condition.getMax();
			this.arrange = condition.getArrange();
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getGrade() {
			return grade;
		}

		public void setGrade(int grade) {
			this.grade = grade;
		}

		public String getCategory() {
			return category;
		}

		public void setCategory(String category) {
			this.category = category;
		}

		public int getMin() {
			return min;
		}

		public void setMin(int min) {
			this.min = min;
		}

		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}

		public int getArrange() {
			return arrange;
		}

		public void setArrange(int arrange) {
			this.arrange = arrange;
		}
	}

}
