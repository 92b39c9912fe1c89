/*
 * Hosts two catalog fragments, "all" and "mine", in one container and switches between them with a
 * SingleChoiceSwitcher. onCreate must call readIntent (sets catalogType, subject, grade), then
 * initViews (binds the switcher and grade label), then showCatalog, which uses those views and
 * values. A grade picked in ChooseGradeDialog is pushed to the visible "all" fragment and saved
 * with AppSettings.setLevel. The "mine" tab hides the grade label.
 */
package com.kk.union.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.fragment.PictureAllFragment;
import com.kk.union.fragment.PictureCatalogFragment;
import com.kk.union.fragment.PictureMineFragment;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.net.login.UserManager;
import com.kk.union.view.ChooseGradeDialog;
import com.kk.union.view.SingleChoiceSwitcher;

public class PictureCatalogActivity extends BaseActivity implements View.OnClickListener,
		ChooseGradeDialog.GradeSelectionListener, SingleChoiceSwitcher.OnSelectedListener {
	/**
	 * Intent extra keys read by readIntent for the initial tab and the subject.
	 */
	public static final String KEY_CATALOG = "param_catalog";
	public static final String KEY_SUBJECT = "param_subject";

	public static final int SUBJECT_ALL = 0;
	public static final int SUBJECT_DEFAULT = 1;

	/**
	 * TYPE values are the selection numbers exchanged with the switcher. CATALOG_ALL equals
	 * TYPE_ALL, so the default extra opens the "all" tab.
	 */
	public static final int TYPE_ALL = 1;
	public static final int TYPE_MINE = 2;
	public static final int CATALOG_ALL = 1;

	private static final String TAG_ALL_CATALOG = "catalog_all";
	private static final String TAG_MINE_CATALOG = "catalog_mine";

	private UserManager userManager;

	private Context context;
	private ImageView backButton;
	private TextView gradeText;
	private ChooseGradeDialog gradeDialog;
	private SingleChoiceSwitcher switcher;
	private PictureCatalogFragment allFragment;
	private PictureCatalogFragment mineFragment;
	private FragmentManager fragmentManager;

	private int grade;
	private int catalogType;
	private int subject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_catalog);
		context = this;
		fragmentManager = getSupportFragmentManager();

		userManager = UserManager.getInstance(context);

		readIntent();
		initViews();
		showCatalog(catalogType);
	}

	private void readIntent() {
		Intent intent = getIntent();
		// Missing extras give tab 1 and subject 0. A tab value other than 1 or 2 matches no case
		// in showCatalog, so nothing is added or shown.
		catalogType = intent.getIntExtra(KEY_CATALOG, CATALOG_ALL);
		subject = intent.getIntExtra(KEY_SUBJECT, SUBJECT_ALL);

		loadGrade();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.btn_back);
		gradeDialog = (ChooseGradeDialog) findViewById(R.id.view_choose_grade_dialog);
		gradeText = (TextView) findViewById(R.id.tv_change_grade);
		switcher = (SingleChoiceSwitcher)findViewById(R.id.picture_switcher);

		backButton.setOnClickListener(this);
		gradeText.setOnClickListener(this);

		gradeDialog.setOnGradeSelectedListener(this);
		gradeDialog.setSelectedView(grade);
		gradeText.setText(DisplayUtils.getGradeName(context, grade));

		switcher.setSelectedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ErrorReporter.recordEvent(context, "picture_category_resume");
	}

	private void showCatalog(int catalog) {
		if (catalog == SUBJECT_ALL) {
			Logger2.logError();
		}
		if (fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
		}
		// One transaction per switch holds the add, hide and show steps. commitAllowingStateLoss
		// lets it run even after the state has been saved, at the cost of the change not being
		// restored.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		this.catalogType = catalog;
		switch (catalogType) {
			case TYPE_ALL:
				showAllCatalog(transaction);
				switcher.showSelection(TYPE_ALL);
				break;

			case TYPE_MINE:
				showMineCatalog(transaction);
				switcher.showSelection(TYPE_MINE);
				break;
		}
		transaction.commitAllowingStateLoss();
	}

	private void showAllCatalog(FragmentTransaction transaction) {
		// Looking up by tag reuses a fragment the manager kept across recreation instead of adding
		// a second copy. Only PictureAllFragment is ever added under this tag, so the cast holds.
		allFragment = (PictureAllFragment) fragmentManager.findFragmentByTag(TAG_ALL_CATALOG);
		if (allFragment == null) {
			allFragment = new PictureAllFragment();
			transaction.add(R.id.content_layout, allFragment, TAG_ALL_CATALOG);
			// The other fragment is hidden only when visible, so exactly one of the two stays on
			// screen in the shared container.
			if (mineFragment != null && mineFragment.isVisible()) {
				transaction.hide(mineFragment);
			}
		}
		else {
			if (mineFragment != null && mineFragment.isVisible()) {
				transaction.hide(mineFragment);
			}
		}
		transaction.show(allFragment);
		// Subject and grade are pushed every time the tab is shown, so a grade changed while on
		// "mine" still reaches this fragment when the user returns.
		allFragment.setSubject(subject);
		gradeText.setVisibility(View.VISIBLE);
		allFragment.setGrade(grade);
	}

	private void showMineCatalog(FragmentTransaction transaction) {
		mineFragment = (PictureMineFragment) fragmentManager.findFragmentByTag(TAG_MINE_CATALOG);
		if (mineFragment == null) {
			mineFragment = new PictureMineFragment();
			transaction.add(R.id.content_layout, mineFragment, TAG_MINE_CATALOG);
			if (allFragment != null && allFragment.isVisible()) {
				transaction.hide(allFragment);
			}
		}
		else {
			if (allFragment != null && allFragment.isVisible()) {
				transaction.hide(allFragment);
			}
		}
		transaction.show(mineFragment);
		mineFragment.setSubject(subject);
		// initListeners runs on every switch to this tab, not just when the fragment is first
		// created.
		mineFragment.initListeners();
		gradeText.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(backButton)) {
			finish();
		} else if (v.equals(gradeText)) {
			gradeDialog.toggle();
		}
	}

	@Override
	public void onGradeSelected(int grade) {
		// Picking the current grade returns early, before toggle, so the dialog is not closed and
		// nothing is saved.
		if (this.grade == grade) {
			return;
		}
		this.grade = grade;
		if (allFragment != null && allFragment.isVisible()) {
			allFragment.setGrade(this.grade);
		}
		if (mineFragment != null && mineFragment.isVisible()) {
		}
		gradeText.setText(DisplayUtils.getGradeName(context, grade));
		gradeDialog.toggle();
		// Saved through AppSettings.setLevel. On launch, loadGrade reads the grade from
		// DisplayUtils.getUserGrade.
		AppSettings.setLevel(getApplicationContext(), this.grade);
	}

	@Override
	public void onShowing() {
		// Up arrow while the grade dialog is open, down arrow while it is hidden. The dialog calls
		// these through GradeSelectionListener.
		gradeText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.union_arrow_up_white), null);
	}

	@Override
	public void onHidden() {
		gradeText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.union_arrow_down_white), null);
	}

	@Override
	public void onSelected(int type) {
		catalogType = type;
		showCatalog(catalogType);
	}

	private void loadGrade() {
		grade = DisplayUtils.getUserGrade();
	}
}
