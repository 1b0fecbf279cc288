package com.velrovio.Lib3D;

import java.util.ArrayList;

/**
 * A menu of items in viewport units. It enters (ENTER), waits for a choice (IDLE), animates
 * out with the chosen item (EXIT), calls onItemSelected and ends DONE; the scene then drops it
 * unless onItemSelected set another menu. A press held on an item goes to onItemLongTouched.
 */
public class ZMenu
{
	public enum State
	{
		ENTER, IDLE, EXIT, DONE
	}

	static final int enterLength = 300;
	static final int exitLength = 300;
	static final int longTouchLength = 800;

	public State mState = State.ENTER;
	public ArrayList<Item> mItems = new ArrayList<Item>();

	int mStateTime;
	private Item mSelectedItem;
	private Item mPressedItem;
	private int mPressTime;
	private boolean mLongTouched;

	/** A choice on the menu; its hit box is xMin..xMax, yMin..yMax in viewport units. */
	public static class Item
	{
		public int mID;
		public float xMin, xMax, yMin, yMax;

		public void destroy()
		{
		}

		public void updateEnter(float progress, int time)
		{
		}

		public void updateIdle(int time)
		{
		}

		public void updateExit(float progress, int time, boolean selected)
		{
		}

		boolean contains(float x, float y)
		{
			return x >= xMin && x <= xMax && y >= yMin && y <= yMax;
		}
	}

	public void setState(State state)
	{
		mState = state;
		mStateTime = 0;
	}

	/** Chooses the item with that id: the menu exits with it selected. */
	public void selectItem(int id)
	{
		for (Item item : mItems)
		{
			if (item.mID == id)
			{
				mSelectedItem = item;
				setState(State.EXIT);
				return;
			}
		}
	}

	public void onItemSelected(Item item)
	{
	}

	/** Returns true when the long touch was handled (the release then selects nothing). */
	public boolean onItemLongTouched(Item item)
	{
		return false;
	}

	public boolean handleBackKey()
	{
		return false;
	}

	/** True when the menu takes every touch, not only those on its items. */
	public boolean isTouchExclusive()
	{
		return false;
	}

	public void destroy()
	{
		for (Item item : mItems)
			item.destroy();
	}

	public void updateEnter(float progress)
	{
		for (Item item : mItems)
			item.updateEnter(progress, mStateTime);
	}

	public void updateIdle(int time)
	{
		for (Item item : mItems)
			item.updateIdle(time);
	}

	public void updateExit(float progress)
	{
		for (Item item : mItems)
			item.updateExit(progress, mStateTime, item == mSelectedItem);
	}

	/** Advances the cycle by elapsedMs. */
	void update(int elapsedMs)
	{
		mStateTime += elapsedMs;
		switch (mState)
		{
		case ENTER:
			updateEnter(Math.min(1.0f, (float) mStateTime / enterLength));
			if (mStateTime >= enterLength)
				setState(State.IDLE);
			break;
		case IDLE:
			updateIdle(mStateTime);
			if (mPressedItem != null && !mLongTouched)
			{
				mPressTime += elapsedMs;
				if (mPressTime >= longTouchLength)
				{
					// handled: the release selects nothing; else it still selects the item
					mLongTouched = true;
					if (onItemLongTouched(mPressedItem))
						mPressedItem = null;
				}
			}
			break;
		case EXIT:
			updateExit(Math.min(1.0f, (float) mStateTime / exitLength));
			if (mStateTime >= exitLength)
			{
				setState(State.DONE);
				if (mSelectedItem != null)
					onItemSelected(mSelectedItem);
			}
			break;
		default:
			break;
		}
	}

	private Item hit(float x, float y)
	{
		for (Item item : mItems)
			if (item.contains(x, y))
				return item;
		return null;
	}

	/** A touch starts at (x, y); returns true when the menu takes this touch. */
	boolean onTouchStart(float x, float y)
	{
		Item item = hit(x, y);
		mPressedItem = (mState == State.IDLE) ? item : null;
		mPressTime = 0;
		mLongTouched = false;
		return item != null || isTouchExclusive();
	}

	/** The touch taken by onTouchStart ends at (x, y): a tap on the pressed item selects it. */
	void onTouchEnd(float x, float y)
	{
		Item item = mPressedItem;
		mPressedItem = null;
		if (item != null && mState == State.IDLE && item.contains(x, y))
		{
			mSelectedItem = item;
			setState(State.EXIT);
		}
	}
}
