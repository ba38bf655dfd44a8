/*
 * Wraps a list of parsed posts as a PostsContainer and answers lookups with the results of
 * PonyachReaderUtils.copyPost rather than with the stored entries.
 */
package org.oblavo.ponyach;

import java.util.List;
import java.util.Vector;

import org.oblavo.ponyach.PonyachReaderUtils.PostStorage;
import org.oblavo.ponyach.PonyachReaderUtils.PostsContainer;

public class AdaptedConteiner implements PostsContainer
{
	protected List<PostStorage> storage;

	public AdaptedConteiner(List<PostStorage> array)
	{
		storage = array;
	}


	@Override
	public int getChildCount()
	{
		return storage.size();
	}

	/**
	 * Matches on post id, not on list index, and returns null when no post has that id.
	 */
	@Override
	public PostStorage getChildAt(int num)
	{
		PostStorage copy = null;
		for (PostStorage st : storage)
			if (st.id == num)
			{
				copy = PonyachReaderUtils.copyPost(st);
				break;
			}
		return copy;
	}

	/**
	 * Collects every post whose set contains num, in list order.
	 */
	@Override
	public Vector<PostStorage> findAnswears(int num)
	{
		Vector<PostStorage> ans = new Vector<PostStorage>(8);
		int len = storage.size();
		PostStorage st;
		for (int i = 0; i < len; ++i)
		{
			st = storage.get(i);
			if (st.set.contains(num))
				ans.add(PonyachReaderUtils.copyPost(st));
		}
		return ans;
	}

}
