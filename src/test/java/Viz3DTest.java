/*
 * Drives one shared Viz3D sketch from the JUnit thread in two ways: onFrame hands a job to the
 * queue that Jobs.pre drains on the sketch's thread and blocks until it has run, while post feeds
 * mouse and key events through postEvent and waits a few frames for them to be handled. click,
 * drag and mouse build event sequences on top of post, and screen maps scene points to pixels
 * through onFrame. The sketch, its clock and its sliders carry over from test to test, so most
 * tests call reset first to start from noon, paused, at real-time speed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs the sketch as main does, under a display, and uses it through its own event queue. The
 * tests run in the order of the sketch's jobs; the first reads the state that setup leaves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class Viz3DTest
{
	static Viz3D sketch = new Viz3D();
	/**
	 * The test thread adds jobs here while the sketch thread polls them, so the queue must be a
	 * thread-safe one.
	 */
	static LinkedBlockingQueue<FutureTask<?>> jobs = new LinkedBlockingQueue<FutureTask<?>>();
	
	// Runs the queued jobs on the sketch's own thread, before its draw().
	public static class Jobs
	{
		public void pre()
		{
			// Drains every queued job. Running a FutureTask also releases the get() waiting in
			// onFrame, and an exception thrown by the job, such as a failed assertion, reaches
			// that get() wrapped in an ExecutionException.
			for (FutureTask<?> job; (job = jobs.poll()) != null; ) job.run();
		}
	}
	
	@BeforeAll
	static void start() throws Exception
	{
		PApplet.runSketch(new String[] {"Viz3D"}, sketch);
		// Jobs are registered only after a few frames have passed, so setup has finished before
		// any job runs.
		waitFor(() -> sketch.frameCount > 2);
		sketch.registerMethod("pre", new Jobs());
	}
	
	static void onFrame(Runnable job) throws Exception
	{
		FutureTask<Object> task = new FutureTask<Object>(job, null);
		jobs.add(task);
		// Blocks the test until the sketch has run the job. It fails with a TimeoutException after
		// 20 s if no frame picks the job up.
		task.get(20, TimeUnit.SECONDS);
	}
	
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms. If the condition is still false after 20 s, assertTrue fails the test
		// with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}
	
	static void post(Event... events) throws InterruptedException
	{
		for (Event event : events) sketch.postEvent(event);
		// The frame count is read after posting, and the wait lasts until three more frames start.
		// For example, from frame 100 it waits for frame 103, giving the sketch frames in which to
		// handle the events.
		int frame = sketch.frameCount;
		waitFor(() -> sketch.frameCount > frame + 2);
	}
	
	static MouseEvent mouse(int action, int button, float x, float y, int count)
	{
		// There is no native event and there are no modifiers. x and y are truncated, so 438.5
		// becomes 438.
		return new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) x, (int) y, button, count);
	}
	
	static void click(float x, float y) throws InterruptedException
	{
		post(mouse(MouseEvent.PRESS, PApplet.LEFT, x, y, 1), mouse(MouseEvent.RELEASE, PApplet.LEFT, x, y, 1),
				mouse(MouseEvent.CLICK, PApplet.LEFT, x, y, 1));
	}
	
	static void drag(int button, int x, int y, int dx, int dy) throws InterruptedException
	{
		// The single DRAG event jumps straight to the end point, so the whole movement of (dx, dy)
		// arrives as one step.
		post(mouse(MouseEvent.PRESS, button, x, y, 1), mouse(MouseEvent.DRAG, button, x + dx, y + dy, 1),
				mouse(MouseEvent.RELEASE, button, x + dx, y + dy, 1));
	}
	
	// Paused at 12:00:00 at real-time speed.
	static void reset() throws Exception
	{
		// The changes run on the sketch's thread, between frames, so no draw() sees them
		// half-made. 12 * 60 * 60 is 43200 s.
		onFrame(() -> {
			sketch.paused = true;
			sketch.sliderSpeed(0);
			sketch.setTime(12 * 60 * 60);
		});
	}
	
	static int sum(int[][] cells)
	{
		int total = 0;
		for (int[] row : cells) for (int cell : row) total += cell;
		return total;
	}
	
	static int[][] falling()
	{
		// There are 11 classes (0 to 9, plus 10 for "None", as getClass shows below) and 4 types
		// (0 to 3, as getType shows).
		int[][] sizes = new int[11][4];
		for (int i = 0; i < 11; i++) for (int j = 0; j < 4; j++) sizes[i][j] = sketch.fallingTransactions[i][j].size();
		return sizes;
	}
	
	// Where a point of the scene shows on the screen.
	static float[] screen(float x, float y, float z) throws Exception
	{
		// The result goes into an array because the lambda can only capture effectively final
		// locals. It is read after onFrame returns, which happens only once the job has run with
		// the sketch's current matrices.
		float[] point = new float[2];
		onFrame(() -> {
			point[0] = sketch.screenX(x, y, z);
			point[1] = sketch.screenY(x, y, z);
		});
		return point;
	}
	
	@Test
	@Order(1)
	void startLoadsTheDayAndStacksTheMorning() throws Exception
	{
		onFrame(() -> {
			int kept = 0;
			for (Viz3D.Transaction[][] column : sketch.transactions) for (Viz3D.Transaction[] stack : column) kept += stack.length;
			assertEquals(45, kept);	// 48 records, 3 outside collections starting with "c"
			assertEquals(1, sketch.count[0][1]);	// two 0xx books are not in such collections
			assertEquals(3, sketch.count[5][1]);
			assertEquals(20, sum(sketch.count));
			assertEquals(4, sum(falling()));	// the 12:00 checkouts
		});
	}
	
	@Test
	@Order(2)
	void runningClockDropsCheckoutsAndStopsAtMidnight() throws Exception
	{
		onFrame(() -> {
			sketch.sliderSpeed(2);
			// 12:19:00 is 44340 s, one minute before the book tested below.
			sketch.setTime(12 * 60 * 60 + 19 * 60);
			sketch.paused = false;
		});
		int before = sketch.count[6][1];
		assertEquals(0, sketch.fallingTransactions[6][1].size());
		waitFor(() -> sketch.fallingTransactions[6][1].size() == 1);	// the 12:20 book
		// While the book falls, its stack does not grow yet. It grows only when the book lands,
		// after which nothing is left falling.
		assertEquals(before, sketch.count[6][1]);
		waitFor(() -> sketch.count[6][1] == before + 1);
		assertEquals(0, sketch.fallingTransactions[6][1].size());
		
		onFrame(() -> sketch.setTime(24 * 60 * 60 - 1));
		waitFor(() -> sketch.paused);
		// One second before midnight (86399 s), the running clock stops at exactly 86400 s and
		// pauses itself.
		assertEquals(24 * 60 * 60, sketch.clock);
		reset();
	}
	
	@Test
	@Order(3)
	void clockShowsHoursMinutesAndSeconds()
	{
		// 52500 s = 14 * 3600 + 35 * 60. 86400 s shows as 24:00:00, not wrapped to 00:00:00.
		assertEquals("14:35:00", sketch.timeToString(52500));
		assertEquals("00:00:09", sketch.timeToString(9));
		assertEquals("24:00:00", sketch.timeToString(86400));
	}
	
	@Test
	@Order(4)
	void checkboxesTurnLayersOffAndOn() throws Exception
	{
		// Labels and titles start on, counters and bars off. The array is flipped after each
		// click, and each box is checked before each of its two clicks.
		boolean[] shown = {true, true, false, false};
		for (int i = 0; i < 4; i++) {
			for (int pass = 0; pass < 2; pass++) {
				assertArrayEquals(shown, new boolean[] {sketch.showLabels, sketch.showTitles, sketch.showCounters, sketch.showBars});
				click(740 + i * 75, 15);	// the box of labels, titles, counters or bars
				shown[i] = !shown[i];
			}
		}
	}
	
	@Test
	@Order(5)
	void timeSliderSetsTheClockAndRebuildsTheStacks() throws Exception
	{
		reset();
		// x = 250 + 188.5 = 438.5, which mouse() truncates to 438. The 60 s tolerance allows for
		// that lost half pixel.
		click(250 + 754 * 6 / 24.0f, 43);	// the 06 tick
		assertEquals(6 * 60 * 60, sketch.clock, 60);
		assertEquals(1, sum(sketch.count));	// only the 00:12 checkout
		assertEquals(0, sum(falling()));
	}
	
	@Test
	@Order(6)
	void speedSliderSetsSpeedAndFallRate() throws Exception
	{
		reset();
		click(654, 15);
		assertEquals(10000, sketch.speed);
		// The expected rate is 10000 * 10 / 60, about 1666.67.
		assertEquals(10000 * 10 / 60.0f, sketch.rate, 0.01f);
		reset();
	}
	
	@Test
	@Order(7)
	void buttonsStepThePausedClockAndPause() throws Exception
	{
		reset();
		onFrame(() -> sketch.sliderSpeed(2));
		// At speed index 2 each step button moves the paused clock by 100 s: 43200 becomes 43300,
		// and two steps back give 43100.
		click(227, 43);
		assertEquals(12 * 60 * 60 + 100, sketch.clock);
		click(167, 43);
		click(167, 43);
		assertEquals(12 * 60 * 60 - 100, sketch.clock);
		click(197, 43);
		assertFalse(sketch.paused);
		click(197, 43);
		assertTrue(sketch.paused);
		reset();
	}
	
	@Test
	@Order(8)
	void clickPicksAStackOrNone() throws Exception
	{
		reset();
		// The point is at the top of the stack for class 5 and type 1, three checkouts high at
		// this hour.
		float[] stack = screen(5 * 40, 40, 1.5f);	// 500, books: 3 checkouts high
		click(stack[0], stack[1]);
		assertEquals(5, sketch.selectedDewey);
		assertEquals(1, sketch.selectedType);
		
		float[] ground = screen(5 * 40 + 20, 60, 0);
		click(ground[0], ground[1]);
		assertEquals(-1, sketch.selectedDewey);
	}
	
	@Test
	@Order(9)
	void doubleClickAndSpaceCentreOnTheSelectedStack() throws Exception
	{
		reset();
		float[] stack = screen(10 * 40, 2 * 40, 0);	// NON, audio: one checkout high
		click(stack[0], stack[1]);
		// A press with count 2 is the double-click.
		post(mouse(MouseEvent.PRESS, PApplet.LEFT, stack[0], stack[1], 2));
		// The top of the selected stack should now show at (512, 384), within 1 pixel.
		assertArrayEquals(new float[] {512, 384}, screen(10 * 40, 2 * 40, 1), 1);
		
		// A middle-button drag moves the view off that point, and the space key then centres it
		// again.
		drag(PApplet.CENTER, 500, 400, 100, 0);
		assertNotEquals(512, screen(10 * 40, 2 * 40, 1)[0], 1);
		post(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, ' ', 32));
		assertArrayEquals(new float[] {512, 384}, screen(10 * 40, 2 * 40, 1), 1);
	}
	
	@Test
	@Order(10)
	void dragTurnsTheViewUnlessItStartsOnTheStrip() throws Exception
	{
		float[] before = sketch.cam.getRotations();
		drag(PApplet.LEFT, 60, 70, 50, 300);	// from the strip down over the scene
		assertArrayEquals(before, sketch.cam.getRotations());
		drag(PApplet.LEFT, 500, 400, 50, 0);
		// A horizontal drag over the scene changes the rotation about z.
		assertNotEquals(before[2], sketch.cam.getRotations()[2]);
	}
	
	@Test
	void itemTypesGoByTheirEndings()
	{
		assertEquals(1, sketch.getType("jcbk"));
		assertEquals(2, sketch.getType("accd"));
		assertEquals(2, sketch.getType("accas"));
		assertEquals(3, sketch.getType("acdvd"));
		assertEquals(3, sketch.getType("acvhs"));
		assertEquals(0, sketch.getType("acper"));
	}
	
	@Test
	void deweyClassIsTheFirstDigitOrNone()
	{
		assertEquals(0, sketch.getClass("005.1"));
		assertEquals(9, sketch.getClass("940.53"));
		assertEquals(10, sketch.getClass("None"));
	}
	
	@Test
	void setTimeCountsUpToAMinuteAgoAndDropsTheLastMinute() throws Exception
	{
		reset();
		// At 12:00:59 the noon checkouts are still falling. At 12:01:00 they land, and only the
		// 12:01 one falls.
		onFrame(() -> sketch.setTime(12 * 60 * 60 + 59));
		assertEquals(20, sum(sketch.count));
		assertEquals(4, sum(falling()));
		onFrame(() -> sketch.setTime(12 * 60 * 60 + 60));
		assertEquals(24, sum(sketch.count));	// the 12:00 checkouts landed
		assertEquals(1, sum(falling()));	// the 12:01 one
	}
}
