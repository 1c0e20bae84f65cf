/*
 * Switches one container among a fixed list of fragment instances by hiding every fragment the
 * manager holds and showing the chosen one, adding it on first use. Fragments are matched by
 * simple class name, so two entries of the same class count as one. For a list [A, B], choosing 1
 * when only A is added hides A and adds B; choosing 0 next hides B and shows A.
 */
package com.fenretia.www.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.List;

public class TransitionFragment {
	private FragmentManager fragmentManager;
	private List<Fragment> classList;
	private HashMap<Integer, Fragment> fragmentMap = new HashMap<Integer, Fragment>();

	private int replaceLayoutId;
	private boolean backStack;

	public TransitionFragment(FragmentManager fragmentManager,
			List<Fragment> classList, int replaceLayoutId, boolean backStack) {
		this.fragmentManager = fragmentManager;
		this.classList = classList;
		this.replaceLayoutId = replaceLayoutId;
		this.backStack = backStack;
	}
	
	public void assembleFragment(int position) {
		String name = classList.get(position).getClass().getSimpleName();
		fragmentAssembler(name);
	}

	private void fragmentAssembler(String name) {
		boolean hid = false;
		Fragment showFragment = null;
		List<Fragment> list = fragmentManager.getFragments();
		if (list == null || list.size() == 0) {
			addFragment(name);
		} else {
			// Hiding covers every fragment in this manager, including fragments held in other
			// containers.
			for (Fragment fragment : list) {
				if (fragment == null) continue;// 出栈后留下的空位
				if (fragment.getClass().getSimpleName().equals(name)) {
					hid = true;
					showFragment = fragment;
				} else {
					fragmentManager
							.beginTransaction()
							.hide(fragment).commitAllowingStateLoss();
				}
			}

			if (!hid) {
				addFragment(name);
			} else {
				fragmentManager
						.beginTransaction()
						.show(showFragment).commitAllowingStateLoss();
			}
		}
	}

	private void addFragment(String name) {
		Fragment fragment = null;
		for (int i = 0; i < classList.size(); i++) {
			if (classList.get(i).getClass().getSimpleName().equals(name)) {
				fragment = classList.get(i);
				fragmentMap.put(i, fragment);
				break;
			}
		}

		fragmentAssembler(fragment);
	}

	private void fragmentAssembler(Fragment fragment) {
		// Each add is recorded on the back stack, so Back reverses it; the hide and show
		// transactions are not recorded.
		if (backStack) {
			fragmentManager
					.beginTransaction()
					.add(replaceLayoutId, fragment)
					.addToBackStack(null).commitAllowingStateLoss();
		} else {
			fragmentManager
					.beginTransaction()
					.add(replaceLayoutId, fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * After clear, assembleFragment can no longer be called, because classList is null.
	 */
	public void clear() {
		if (classList != null) {
			classList.clear();
			classList = null;
		}
		if (fragmentMap != null) {
			fragmentMap.clear();
			fragmentMap = null;
		}

		System.gc();
	}

}
