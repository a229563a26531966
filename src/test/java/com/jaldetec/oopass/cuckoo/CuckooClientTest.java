package com.jaldetec.oopass.cuckoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.jaldetec.oopass.StandInTest;
import com.jaldetec.oopass.account.OoPassAccountClient;
import com.jaldetec.oopass.core.OoPassException;
import com.jaldetec.oopass.core.OoPassSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

public class CuckooClientTest extends StandInTest {

	/**
	 * Fixed picture bytes, so the inner file read back can be compared byte for byte.
	 */
	private static final byte[] PICTURE = { 1, 2, 3, 4 };
	private CuckooClient mMum, mDad;
	private String mMumId;

	@Before
	public void signInMumAndDad() throws Exception {
		// Both users sign in before each test, and the author's user id is kept for the by-user
		// queries.
		mMum = new CuckooClient(mContext, signIn("mum@example.com"));
		mDad = new CuckooClient(mContext, signIn("dad@example.com"));
		mMumId = mMum.getSession().getUserId();
	}

	/**
	 * Returns the session rather than the account client, because the article client is built from
	 * a session.
	 */
	private OoPassSession signIn(String email) throws OoPassException {
		OoPassAccountClient client = new OoPassAccountClient(mContext);
		client.register(email, "secret1");
		return client.login(email, "secret1");
	}

	/** An article: a zip of abstract.html with the title and a picture. */
	private static File article(String title) throws Exception {
		// Makes a new temp file per call; the tests expect getTitle to return the title written
		// into the page.
		File file = File.createTempFile("article", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("abstract.html"));
			zip.write(page(title));
			zip.putNextEntry(new ZipEntry("images/1.jpg"));
			zip.write(PICTURE);
		}
		return file;
	}

	private static byte[] page(String title) {
		return ("<html><head><title>" + title + "</title></head><body>Hello</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] read(InputStream in) throws Exception {
		// Reads the part whole and closes its stream, so each article part read here is released.
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	public void authorCalls() throws Exception {
		// Tags go in as one comma-separated string and come back split and trimmed in the given
		// order. The tag history returns them in reverse order.
		String id = mMum.addArticle(article("First smile"), CuckooScope.PUBLIC, true, "smile, 宝宝");
		CuckooArticle mine = mMum.getArticleList()[0];
		assertEquals(id, mine.getId());
		assertEquals("First smile", mine.getTitle());
		assertArrayEquals(page("First smile"), read(mine.getArticle()));
		assertArrayEquals(PICTURE, read(mine.getInnerFile("images/1.jpg")));
		assertArrayEquals(new String[] { "smile", "宝宝" }, mMum.getTagsByArticleId(id));
		assertEquals(id, mMum.getArticleListByTag("宝宝")[0].getId());
		assertArrayEquals(new String[] { "宝宝", "smile" }, mMum.getTagHistoryList(5));

		// Nothing counts as updated until an article is edited, and the empty case is null, not an
		// empty array.
		assertNull(mMum.getUpdatedArticleList());
		mMum.editArticle(id, article("First big smile"));
		mMum.editArticleAllowComment(id, false);
		mMum.editArticleScope(id, CuckooScope.PRIVATE);
		CuckooArticle edited = mMum.getUpdatedArticleList()[0];
		assertEquals("First big smile", edited.getTitle());
		assertFalse(edited.getAllowComment());
		// The owner's count includes her now-private article, while a session-less visitor counts
		// 0.
		assertEquals(1, mMum.getArticleCountByUserId(mMumId));
		assertEquals(0, new CuckooClient(mContext).getArticleCountByUserId(mMumId));

		mMum.deleteArticle(id);
		// After the only article is deleted, the list is null.
		assertNull(mMum.getArticleList());
	}

	@Test
	public void readerCalls() throws Exception {
		String quiet = mMum.addArticle(article("Sleeping"), CuckooScope.PUBLIC, true, "sleep");
		String loved = mMum.addArticle(article("Crawling"), CuckooScope.PUBLIC, true, "move");
		mMum.addArticle(article("Only mine"), CuckooScope.PRIVATE, true, "sleep");

		// A second vote by the same user on the same article returns false and is not counted
		// again.
		assertTrue(mDad.voteArticle(loved));
		assertFalse(mDad.voteArticle(loved));
		mDad.commentArticle(loved, "Go baby go");
		CuckooComment[] comments = mDad.getComments(loved);
		assertEquals("Go baby go", comments[0].getComment());
		assertEquals(mDad.getSession().getUserId(), comments[0].getUserId());
		String forward = mDad.forwardArticle(loved, article("Crawling, seen by dad"), CuckooScope.PUBLIC, true);

		// The one vote, one comment and one forward each show as a count of one on the original
		// article.
		CuckooArticle original = mDad.getArticleById(loved);
		assertEquals(1, original.getVoteCount());
		assertEquals(1, original.getCommentCount());
		assertEquals(1, original.getForwardCount());
		assertEquals(loved, new CuckooClient(mContext).getArticleById(forward).getForwardArticleId());

		CuckooClient visitor = new CuckooClient(mContext);
		// A visitor sees only the author's two public articles, while the author sees all three,
		// the private one included.
		assertEquals(2, visitor.getArticleListByUserId(mMumId).length);
		assertEquals(3, mMum.getArticleListByUserId(mMumId).length);
		// Three public articles exist: the author's two and the reader's forward, so asking for
		// five returns three.
		assertEquals(3, visitor.getRandomPublicArticleList(5).length);
		// The private article also tagged "sleep" stays out, leaving the public one first.
		assertEquals(quiet, visitor.getRandomPublicArticleListByTag(5, "sleep")[0].getId());
		// loved holds the only vote.
		assertEquals(loved, visitor.getRecommendedArticleList(1)[0].getId()); // most votes first
		assertEquals(loved, visitor.getRecommendedArticleListByTag(5, "move")[0].getId());
		assertEquals(2, visitor.getPublicTagList(5).length);
	}

	@Test
	public void refusals() throws Exception {
		// A private article with comments off: the reader has no rights to it, and even the
		// author's comment is refused.
		String id = mMum.addArticle(article("Bath time"), CuckooScope.PRIVATE, false, "bath");
		assertRefused(CuckooErrors.NO_RIGHTS_CODE, () -> mDad.getArticleById(id));
		assertRefused(CuckooErrors.NO_RIGHTS_CODE, () -> mDad.deleteArticle(id));
		assertRefused(CuckooErrors.NO_RIGHTS_CODE, () -> mMum.commentArticle(id, "no comments here"));
		mMum.deleteArticle(id);
		// Once the article is deleted, even its author gets the not-found code.
		assertRefused(CuckooErrors.ARTICLE_NOT_FOUND_CODE, () -> mMum.getArticleById(id));
		// Listing one's own articles without a session throws IllegalStateException.
		try {
			new CuckooClient(mContext).getArticleList();
			fail("no session");
		} catch (IllegalStateException expected) {
		}
	}
}
