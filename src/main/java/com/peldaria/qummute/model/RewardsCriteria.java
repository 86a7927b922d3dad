/*
 * Holds the two values that make up the rewards list criteria, with a copy constructor and a
 * comparison of both values.
 */
package com.peldaria.qummute.model;

import android.content.Context;

/**
 * The rewards list's category (0 for none, 200 to 206) and sort (3000 for the default, 2001 to
 * 2013 for the others).
 */
public class RewardsCriteria {
    public static final int SORT_DEFAULT = 3000;

    private int mCategoryId;
    private int mSort;

    public RewardsCriteria(Context context) {
        // A new criteria starts with no category and the default sort.
        mCategoryId = 0;
        mSort = SORT_DEFAULT;
    }

    public RewardsCriteria(RewardsCriteria criteria) {
        // Copies both ints, so the copy can be changed without affecting the source.
        mCategoryId = criteria.mCategoryId;
        mSort = criteria.mSort;
    }

    public boolean isEqualToRewardsCriteria(RewardsCriteria criteria) {
        // False for null; otherwise true only when both the category and the sort match.
        return criteria != null && criteria.mCategoryId == mCategoryId && criteria.mSort == mSort;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int sort) {
        mSort = sort;
    }
}
