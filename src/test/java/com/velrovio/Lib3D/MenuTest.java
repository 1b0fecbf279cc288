package com.velrovio.Lib3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu cycle ENTER, IDLE, EXIT, DONE, driven by the scene, with taps and a long press. */
public class MenuTest
{
	static class TestMenu extends ZMenu
	{
		Item selected, longTouched;
		boolean destroyed;

		TestMenu()
		{
			for (int i = 0; i < 2; i++)
			{
				Item item = new Item();
				item.mID = i;
				item.xMin = -0.5f;
				item.xMax = 0.5f;
				item.yMin = i * 0.5f;
				item.yMax = item.yMin + 0.4f;
				mItems.add(item);
			}
		}

		@Override
		public void onItemSelected(Item item)
		{
			selected = item;
		}

		@Override
		public boolean onItemLongTouched(Item item)
		{
			longTouched = item;
			return true;
		}

		@Override
		public void destroy()
		{
			destroyed = true;
		}
	}

	@Test
	public void enterIdleTapExitDone()
	{
		ZScene scene = new ZScene();
		TestMenu menu = new TestMenu();
		scene.setMenu(menu);
		scene.update(ZMenu.enterLength / 2);
		assertEquals(ZMenu.State.ENTER, menu.mState);
		scene.update(ZMenu.enterLength);
		assertEquals(ZMenu.State.IDLE, menu.mState);

		// outside every item: not taken, nothing chosen
		assertFalse(menu.onTouchStart(0.9f, 0.2f));
		menu.onTouchEnd(0.9f, 0.2f);
		scene.update(ZMenu.longTouchLength);
		assertEquals(ZMenu.State.IDLE, menu.mState);

		// held on item 1: long touch, the release chooses nothing
		assertTrue(menu.onTouchStart(0, 0.7f));
		scene.update(ZMenu.longTouchLength);
		assertSame(menu.mItems.get(1), menu.longTouched);
		menu.onTouchEnd(0, 0.7f);
		scene.update(10);
		assertEquals(ZMenu.State.IDLE, menu.mState);

		// tap on item 0: exit with it, then onItemSelected, DONE, and the scene drops the menu
		assertTrue(menu.onTouchStart(0.1f, 0.1f));
		menu.onTouchEnd(0.2f, 0.2f);
		assertEquals(ZMenu.State.EXIT, menu.mState);
		scene.update(ZMenu.exitLength / 2);
		assertNull(menu.selected);
		scene.update(ZMenu.exitLength);
		assertSame(menu.mItems.get(0), menu.selected);
		assertEquals(ZMenu.State.DONE, menu.mState);
		assertTrue(menu.destroyed);
		assertNull(scene.getMenu());
	}

	@Test
	public void newMenuReplacesOld()
	{
		ZScene scene = new ZScene();
		TestMenu first = new TestMenu(), second = new TestMenu();
		scene.setMenu(first);
		scene.update(ZMenu.enterLength);
		second.setState(ZMenu.State.IDLE);
		scene.setMenu(second);
		assertTrue(first.destroyed);
		assertEquals(ZMenu.State.ENTER, second.mState);
		assertSame(second, scene.getMenu());
	}
}
