package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.Agreement;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.TermsOfService;
import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Used to download the terms and agreements that should be presented to users as a group
 */
public class TermsAndAgreementFetcher {

	
	/**
	 * The worker for downloading the terms.
	 */
	private class FetchTermsWorker extends SwingWorker<List<TermsOfService>,Void> {

		@Override
		protected List<TermsOfService> doInBackground() throws IOException, AuthenticationException {
			return DeveloperTools.getWebApi().getTerms();
		}
		
	}
	
	/**
	 * The worker for downloading the agreements.
	 */
	private class FetchAgreementsWorker extends SwingWorker<List<Agreement>,Void>{

		@Override
		protected List<Agreement> doInBackground() throws IOException, AuthenticationException {
			return DeveloperTools.getWebApi().getAgreements();
		}
		
	}


	/**
	 * Both workers start out null, so findTerms and findAgreement must only be called after
	 * fetch(); otherwise get() runs on a null worker.
	 */
	private FetchTermsWorker _termsWorker = null;
	private FetchAgreementsWorker _agreementsWorker = null;
	
	
	/**
	 * Call this to start downloading the terms and agreements.
	 */
	public void fetch() {
		// The two downloads run in parallel on separate SwingWorkers, and neither waits for the
		// other.
		startTermsWorker();
		startAgreementsWorker();		
	}
	
	/**
	 * Start downloading terms from the server, if necessary.
	 */
	private void startTermsWorker() {
		// A worker that is still running is reused rather than restarted, so calling fetch() again
		// during a download starts nothing new. A finished worker, whether it succeeded or failed,
		// is replaced so the data is downloaded again.
		if(_termsWorker == null || _termsWorker.isDone()) {
			_termsWorker = new FetchTermsWorker();
			_termsWorker.execute();
		}
	}

	/**
	 * Start downloading agreements from the server, if necessary.
	 */
	private void startAgreementsWorker() {
		if(_agreementsWorker == null || _agreementsWorker.isDone()) {
			_agreementsWorker = new FetchAgreementsWorker();
			_agreementsWorker.execute();
		}
	}
		
	/**
	 * Return the desired terms of service, once the downloads are complete.
	 * If anything goes wrong, this method will return an absent optional. 
	 */
	public Optional<TermsOfService> findTerms(String termsKey) {
		Optional<List<TermsOfService>> maybeAllTerms = Optional.absent();
		try {
			// get() blocks the calling thread until the download ends. Calling this on the event
			// dispatch thread freezes the UI for that long.
			maybeAllTerms = Optional.of(_termsWorker.get());
		} catch (InterruptedException e) {
			DeveloperTools.logW("Terms of service retrieval was interrupted.", e);
		} catch (ExecutionException e) {
			// A failed download, including an authentication failure, arrives wrapped in an
			// ExecutionException and leaves the result absent.
			DeveloperTools.logW("Terms of service could not be retrieved.", e);
		}

		if(maybeAllTerms.isPresent()) {
			for(TermsOfService terms: maybeAllTerms.get()) {
				// The first entry with an equal key wins, and later duplicates are ignored. An
				// entry whose key is null throws here.
				if(terms.key.equals(termsKey)) {
					return Optional.of(terms);
				}
			}
		}
		return Optional.absent();
	}

	/**
	 * Return the agreement for the desired terms of service, once the downloads are complete.
	 * If anything goes wrong, this method will return an absent optional. 
	 */
	public Optional<Agreement> findAgreement(String termsKey) {
		Optional<List<Agreement>> maybeAgreements = waitForAgreements();
		if(maybeAgreements.isPresent()) {
			for(Agreement agreement: maybeAgreements.get()) {
				// This matches on the agreement's terms-of-service key rather than its own key, so
				// the same termsKey passed to findTerms finds its agreement.
				if(agreement.termsOfServiceKey.equals(termsKey)) {
					return Optional.of(agreement);
				}
			}
		}
		return Optional.absent();
	}
	

	/**
	 * Wait for the agreements worker to download the agreements.
	 */
	private Optional<List<Agreement>> waitForAgreements() {
		Optional<List<Agreement>> maybeAgreements = Optional.absent();
		try {
			// Blocks until the agreements worker finishes, with the same threading caveat as in
			// findTerms.
			maybeAgreements = Optional.of(_agreementsWorker.get());
		} catch (InterruptedException e) {
			DeveloperTools.logW("Terms of service agreements retrieval was interrupted.", e);
		} catch (ExecutionException e) {
			DeveloperTools.logW("Terms of service agreements could not be retrieved.", e);
		}
		return maybeAgreements;
	}
}
