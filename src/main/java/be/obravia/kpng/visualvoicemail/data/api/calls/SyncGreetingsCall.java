/*
 * Brings the local greeting table in line with the server's Greetings folder. After selecting that
 * folder it fetches all server uids through GreetingsParser and inserts a record for each unknown
 * uid. It then fetches metadata for just those new records, refreshes flags on every stored
 * greeting, picks the selected one, names unnamed greetings and downloads audio. The parser and
 * the repository share the session streams, and each step reads the replies to its own commands,
 * so the order matters. INBOX is selected again in finally for whichever call runs next.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.manager.GreetingsParser;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SyncGreetingsCall extends BaseCall
{
	@Override
	public OmtpRunnable.OmtpReturnCall run(Context pContext, PrintWriter pOut, BufferedReader pIn, OutputStream pServerOut) throws IOException, InterruptedException
	{
		try
		{
			GreetingsRepo repo = (GreetingsRepo) DatabaseManager.getDefaultDB(pContext).getRepository(Greeting.class);
			List<Greeting> greetingList = new ArrayList<Greeting>();
			
			// 1 select the greetings box.
			SelectGreetingsBoxCall selectGreeting = new SelectGreetingsBoxCall();
			selectGreeting.run(pContext, pOut, pIn, pServerOut);
			
			// 2 fetch all uids from the server
			List<String> newUids = GreetingsParser.getInstance(pContext).getAllUids(pOut, pIn);
			// A null list means the uid fetch failed: nothing is written and the sync preference
			// cleared further down stays untouched.
			if(newUids != null)
			{
				List<String> oldUids = repo.getAllUids();

				// 3 store greetings for uids that are not known yet
				for(String uid : newUids) 
				{
					// Known uids are skipped, so repeated syncs don't duplicate records; uids no
					// longer on the server are not removed here.
					if(!oldUids.contains(uid)) 
					{
						Greeting newGreeting = new Greeting();
						newGreeting.setServerId(uid);
						repo.add(newGreeting);
						greetingList.add(newGreeting);
					}
				}

				// 4 update the metadata of the new greetings
				for(Greeting greeting : GreetingsParser.getInstance(pContext).updateMeta(greetingList, pOut, pIn)) 
				{
					repo.update(greeting);
				}
				
				Vector<Greeting> allGreetings = repo.findAll();
				List<Greeting> flaggedGreetings = GreetingsParser.getInstance(pContext).updateFlags(allGreetings, pOut, pIn);
				List<Greeting> greetings = updateCorrectSelectedGreeting(pContext, flaggedGreetings, repo);
				
				String defaultName = pContext.getString(R.string.change_greetings_default_name) + " ";
				// 5 download the amr of every greeting that has a server id.
				for(int i = 0; i < greetings.size(); i++)
				{
					Greeting greeting = greetings.get(i);
					
					// set default name for greeting if it's empty.
					if(greeting.getName().trim().equals(""))
					{
						// The number is the position in the list, not the uid: the third greeting
						// with a blank name becomes the default text followed by "3".
						greeting.setName(defaultName + (i+1));
						repo.update(greeting);
					}
					
					// Only greetings with a non-blank server id have audio on the server to fetch.
					if(!greeting.getServerId().trim().equals(""))
					{
						GreetingsParser.getInstance(pContext).downloadAmr(pContext, greeting, pOut, pIn);
					}
				}

				PreferencesManager.getInstance(pContext).setHasToSyncGreetings(false);
				
			}
			else
			{
				DebugLogger.getInstance(pContext).log("obravia_vvm_api", "Greetings, something went wrong with fetching the uids.");
			}
			

			
		}
		catch(Exception e) 
		{
			// A failure is only logged by its message; finally still selects INBOX, and the method
			// returns SUCCESS afterwards.
			DebugLogger.getInstance(pContext).log("obravia_vvm_api", e.getMessage());
		} 
		finally
		{

			SelectMailBoxCall selectmail = new SelectMailBoxCall();
			selectmail.run(pContext, pOut, pIn, pServerOut);

		}
		return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	/**
	 * Marks as selected the flagged greeting with the shortest positive duration, deselects all
	 * others, then saves every greeting. Example: flagged durations 0, 12 and 8 select the 8; 0 is
	 * skipped, and on a tie the first one wins because the comparison is strict. If no flagged
	 * greeting has a positive duration, none is left selected.
	 */
	private List<Greeting> updateCorrectSelectedGreeting(Context pContext, List<Greeting> pGreetingList, GreetingsRepo pRepo)
	{
		// The starting value only has to exceed any real duration so that the first qualifying
		// greeting replaces it.
		int shortestDuration = 99999999;
		Greeting shortestGreeting = null;
		for(Greeting greeting : pGreetingList)
		{
			greeting.setIsSelected(false);
			
			if(greeting.hasGreetingsFlag() && greeting.getDurationS() > 0 && greeting.getDurationS() < shortestDuration)
			{
				shortestDuration = greeting.getDurationS();
				shortestGreeting = greeting;
			}
		}
		
		if(shortestGreeting != null)
		{
			shortestGreeting.setIsSelected(true);
		}
		
		for(Greeting greeting : pGreetingList)
		{
			pRepo.update(greeting);
		}
		return pGreetingList;
		
	}
	
	@Override
	public void onNotCalled(Context pContext) {}
}
