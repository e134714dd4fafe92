/*
 * Shared waiting helpers for protocol calls that write a command and then read reply lines from a
 * BufferedReader. A subclass calls blockingSleepUntilReadyOrTimeout once after sending, to wait
 * for the first reply. It then loops on isReadyDelayed to decide whether another line can be read.
 * Both helpers poll ready() in 100 ms steps instead of blocking in readLine.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Blocking sleep until read ready or timeout
 */
public abstract class BaseCall implements OmtpRunnable
{
	/**
	 * At 100 ms per step this budget gives 16 polls, about 1.6 s.
	 */
	public static final int	DEFAULT_TOTAL_SLEEP_MS	= 1600;
	private static final int MIN_SLEEP_INTERVAL_MS	= 100;
	/**
	 * isReadyDelayed checks again up to this many times after its immediate check, so it waits at
	 * most about 1.5 s.
	 */
	private static final int READ_TRIES				= 15;

	public static void blockingSleepUntilReadyOrTimeout(BufferedReader pReader) {
		blockingSleepUntilReadyOrTimeout(pReader, DEFAULT_TOTAL_SLEEP_MS);
	}

	/**
	 * Sleeps in steps of MIN_SLEEP_INTERVAL_MS until the reader is ready or
	 * pTotalSleepMs has passed.
	 */
	public static void blockingSleepUntilReadyOrTimeout(BufferedReader pReader, int pTotalSleepMs) {
		// Integer division drops any remainder: 1600 gives 16 steps and 8050 gives 80. A budget
		// under 100 ms gives 0 steps and returns at once.
		int sleepIterations = pTotalSleepMs / MIN_SLEEP_INTERVAL_MS;
		for (int i = 0; i < sleepIterations; ++i)
		{
			try
			{
				Thread.sleep(MIN_SLEEP_INTERVAL_MS);
			} catch (InterruptedException e)
			{
				ServiceProvider.get(LoggingService.class).log("obravia_vvm_api", "Failed sleep");
				// Sets the interrupt flag again so the caller can still see it, then stops waiting
				// early.
				Thread.currentThread().interrupt();
				return;
			}
			try
			{
				// ready() is only checked after a sleep, so with at least one step the call always
				// sleeps 100 ms, even if data is already waiting.
				if (pReader.ready())
				{
					// ready, get out of it
					break;
				}
			} catch (IOException e1)
			{
				// A failing ready() does not end the loop, which then sleeps out the full budget.
				e1.printStackTrace();
			}

		}

	}

	/**
	 * True only means at least one character can be read without blocking, so readLine may still
	 * wait for the end of the line.
	 */
	public static boolean isReadyDelayed(BufferedReader pReader) {
		try
		{
			if (pReader.ready())
			{
				ServiceProvider.get(LoggingService.class).log("obravia_vvm_api", "Ready is not saved - no impact");
				return true;
			}
			else
			{
				for (int y = 0; y < READ_TRIES; y++)
				{
					try
					{
						Thread.sleep(MIN_SLEEP_INTERVAL_MS);
					} catch (InterruptedException e) {
					}
					if (pReader.ready())
					{
						ServiceProvider.get(LoggingService.class).log("obravia_vvm_api", "Ready is saved by delay " + (y + 1) + " times.");
						return true;
					}
				}
			}
			ServiceProvider.get(LoggingService.class).log("obravia_vvm_api", "Ready is not saved");
			// Reached only after the immediate check and all 15 delayed checks find nothing.
			return false;
		} catch (IOException e)
		{
			ServiceProvider.get(LoggingService.class).log("obravia_vvm_api", "Ready is not saved");
			return false;
		}
	}

}
