/*
 * Debug checks that ask BookDataManager for a book's pages and print the outcome to standard
 * output. Each check passes a callback to getPages with the resource id and book id; the callback
 * runs when data arrives and frames its report between the two marker lines printed by printStart
 * and printEnd. checkPageInfoExists only tests that the page list is non-empty, while
 * checkAnchorOrder tests that anchors sharing a pid sit in one contiguous run on each page.
 */
package com.kk.union.kkyingyuk.image;

import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.bean.Anchor;
import com.kk.union.kkyingyuk.bean.PageInfo;
import com.kk.union.kkyingyuk.dao.BookDataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 用于检查pageInfo相关
 */
public class PageInfoChecker {
    /**
     * Marker lines framing each check's printed report.
     */
    private static final String START_LINE = "------------------\u65b9\u6cd5\u5f00\u59cb-------------------------";
    private static final String END_LINE = "~~~~~~~~~~~~~~~~~~~\u65b9\u6cd5\u7ed3\u675f~~~~~~~~~~~~~~~~~~~~~~~~";

    /**
     * 检查数据库中该book的PageInfo[]是否存在
     * @param refId
     * @param bookId
     */
    public static void checkPageInfoExists(final String refId, final int bookId) {
        BookDataManager.getInstance().getPages(1, refId, bookId, new DbWorker.ResultCallback() {
            @Override
            public void onResult(int resultCode, Object data) {
                printStart();
                List<PageInfo> pageInfos = (List<PageInfo>) data;
                // Null and empty results both count as missing pages.
                if (pageInfos == null || pageInfos.size() == 0) {
                    System.out.println("PageInfo数组集合不存在----资源名:" + refId + "     bookId:" + bookId);
                } else {
                    System.out.println("根据资源名称和bookId检查某本书的PageInfo是否为空----验证通过");
                }
                printEnd();
            }
        });
    }

    /**
     * Prints a disorder line for each page whose anchors of one pid are split apart, and the
     * success line only when no page fails.
     */
    public static void checkAnchorOrder(final String refId, final int bookId) {
        BookDataManager.getInstance().getPages(1, refId, bookId, new DbWorker.ResultCallback() {
            @Override
            public void onResult(int resultCode, Object data) {
                printStart();
                boolean correct = true;
                List<PageInfo> pageInfos = (List<PageInfo>) data;
                for (PageInfo pageInfo : pageInfos) {
                    Anchor[] anchors = pageInfo.anchors;
                    if (anchors == null) {
                        continue;
                    }
                    Set<Integer> pids = new HashSet<>();
                    int aps = pids.size();
                    int currentPid = 0;
                    List<Anchor> list = null;
                    int groupSum = 0;
                    // A new group starts whenever the pid differs from the previous anchor's.
                    // Contiguous pids give as many groups as distinct pids; pids 1,1,2,1 give
                    // three groups but two distinct pids, which is flagged. A leading pid of 0
                    // equals the start value of currentPid, so it opens no group.
                    for (Anchor anchor : anchors) {
                        if (anchor.pid != currentPid) {
                            currentPid = anchor.pid;
                            list = new ArrayList<>();
                            list.add(anchor);
                            pids.add(currentPid);
                            groupSum++;
                        } else {
                            if (list != null) {
                                //currentPid没有改变，仍在上一个锚点组中
                                list.add(anchor);
                            }
                        }
                    }
                    aps = pids.size();
                    if (aps != groupSum) {
                        //出现了乱序现象
                        correct = false;
                        System.out.println("分组存在乱序现象----------资源名称:" + refId + "   bookId:" + bookId + "   错误所在页码:" + pageInfo.pageNo);
                        System.out.println("错误原因:block分组个数本应该为:" + aps + "个，但由于从数据查询出来以后可能出现了分组锚点乱序现象，导致计算的分组个数不正确");
                    }
                }
                if (correct) {
                    System.out.println("根据资源名和bookId检查某本书的PageInfo的顺序是否正确----验证通过");
                }
                printEnd();
            }
        });
    }

    private static void printStart() {
        System.out.println(START_LINE);
    }

    private static void printEnd() {
        System.out.println(END_LINE);
        System.out.println("");
    }
}
