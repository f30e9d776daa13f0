/*
 * Runs a console onboarding flow. It checks credentials with the web API, picks an organization
 * and takes that organization's API key. A factory-built onboarder then yields code changes, and
 * the user confirms each one in turn. Every prompt reads from one shared Scanner on standard
 * input. Failures before the changes print a message and make onboard return false, while a
 * CodeModificationException during applying ends the process with status 1.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.log.CrashlyticsLogger;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Scanner;

/**
 * Wizard for onboarding by the command line.
 */
public class CommandLineOnboardingManager {
    private final CommandLineOnboarderFactory _onboarderFactory;

    private final WebApi _api;
    private final String _email;
    private final String _password;
    private final CrashlyticsLogger _logger;
    /**
     * One Scanner serves every prompt, so answers already read ahead from standard input are not
     * lost between prompts.
     */
    private final Scanner _reader = new Scanner(System.in);

    public CommandLineOnboardingManager(
            CommandLineOnboarderFactory onboarderFactory,
            WebApi api,
            String email,
            String password,
            CrashlyticsLogger logger) {
        _onboarderFactory = onboarderFactory;
        _api = api;
        _email = email;
        _password = password;
        _logger = logger;
    }

    /**
     * Throws before any network call if either credential is null; returns false when
     * authentication or organization choice fails or any exception reaches the catch.
     */
    public boolean onboard() {
        if (_email == null || _password == null) {
            throw new IllegalArgumentException("Must provide Fabric credentials in order to call onboard");
        }

        try {
            Optional<String> crashlyticsApiKeyOpt = crashlyticsAuth(_email, _password);

            if (!crashlyticsApiKeyOpt.isPresent()) {
                return false;
            }

            // The onboarder is built with the chosen organization's API key.
            List<CodeChange> codeChanges = _onboarderFactory.createOnboarder(crashlyticsApiKeyOpt.get()).getCodeChanges();
            applyCodeChanges(codeChanges);
        } catch (Exception e) {
            _logger.logE("Onboarding error:", e);
            System.out.println("Yikes, looks like we had a hiccup when onboarding your app. Send us a note at support@vendor.example!");
            return false;
        }

        System.out.println("You've successfully onboarded your app with Fabric!");
        return true;
    }

    /**
     * Makes the API call to authenticate the user.
     */
    private boolean authenticateUser(String email, String password) {
        System.out.println("Authenticating...");
        try {
            // A null result and any exception are treated alike: both fall through to the
            // invalid-credentials message and false.
            if (_api.authenticateUser(email, password) != null) {
                return true;
            }
        } catch (Exception e) {
            // do nothing
        }

        System.out.println("Looks like those are invalid credentials. Try again!");
        return false;
    }

    /**
     * Print orgs as a numeric list.
     */
    void printOrgNames(List<Organization> orgs) {
        for (int i = 0; i < orgs.size(); i++) {
            // Numbers from 1, so the first organization is listed as 1.
            System.out.printf("%d. %s\n", i + 1, orgs.get(i).getName());
        }
    }

    /**
     * Input is 1-based: with three organizations "2" picks index 1, while "0" or "4" yields
     * absent.
     */
    Optional<Organization> promptUserToChooseOrg(List<Organization> orgs, Scanner reader) {
        System.out.print("> ");
        if (!reader.hasNextInt()) {
            // Skip the non-numeric token so the user can be asked again
            reader.next();
            return Optional.absent();
        }
        int orgChoice = reader.nextInt() - 1;
        Organization org = null;

        if (orgChoice >= 0 && orgChoice < orgs.size()) {
            org = orgs.get(orgChoice);
        }

        return Optional.fromNullable(org);
    }

    /**
     * Takes a list of organizations and prompts the user to choose one.
     */
    Organization chooseOrgFromList(List<Organization> orgs, Scanner reader) {
        Optional<Organization> orgChoice;

        // Only a present choice leaves the loop, so the final get cannot fail.
        while (true) {
            System.out.println("Which organization should this app be a part of?");
            printOrgNames(orgs);
            orgChoice = promptUserToChooseOrg(orgs, reader);

            if (orgChoice.isPresent()) {
                break;
            } else {
                System.out.println("Yikes, that wasn't one of the choices. Please try again!");
            }
        }

        return orgChoice.get();
    }

    /**
     * Executes a call to fabric servers to get a list of the user's organizations,
     * prompting the user to choose an organization.
     */
    private Optional<Organization> getOrganization(Scanner reader) {
        List<Organization> orgs = null;

        try {
            orgs = _api.getOrgs(false);
        } catch (Exception e) {
            _logger.logE("Exception when retrieving user orgs", e);
            System.out.println("Whoops, looks like something went wrong. Send us a note at support@vendor.example!");
            return Optional.absent();
        }

        // A null or empty list ends the flow with absent, as does any exception from the call
        // above.
        if (orgs == null || orgs.size() == 0) {
            System.out.println("There aren't any organizations associated with this account. Send us a note at support@vendor.example!");
            return Optional.absent();
        }

        Organization organization;

        // A single organization is taken without prompting.
        if (orgs.size() == 1) {
            Organization onlyOrg = orgs.get(0);
            System.out.printf("Found \"%s\" organization\n", onlyOrg.getName());
            organization = onlyOrg;
        } else {
            organization = chooseOrgFromList(orgs, reader);
        }

        return Optional.of(organization);
    }

    /**
     * Authenticates the user and returns the API key of the chosen organization.
     */
    private Optional<String> crashlyticsAuth(String email, String password) {
        Scanner reader = _reader;

        if (!authenticateUser(email, password)) {
            return Optional.absent();
        }

        // An absent organization stays absent; a present one maps to its API key.
        return getOrganization(reader).transform(new Function<Organization, String>() {
            @Override
            public String apply(Organization org) {
                return org.getApiKey();
            }
        });
    }

    /**
     * Iterates through the passed list of CodeChanges and prompts the user to
     * apply them, one by one.
     */
    private void applyCodeChanges(List<CodeChange> codeChanges) {
        Scanner reader = _reader;

        try {
            for (CodeChange codeChange : codeChanges) {
                boolean applyChange = confirmChange(codeChange, reader);

                // Declined changes are skipped and the loop moves on to the next one.
                if (applyChange) {
                    codeChange.applyChange();
                }

                System.out.println("");
            }
        } catch (Code.CodeModificationException e) {
            _logger.logE("Error occurred when applying code changes:", e);
            // Ends the JVM, so onboard neither returns nor prints its success message after this
            // failure.
            System.exit(1);
        }
    }

    /**
     * Prints the change and prompts the user to apply it.
     */
    private boolean confirmChange(CodeChange codeChange, Scanner reader) {
        System.out.println(codeChange.getPrettyTitle());
        System.out.println(codeChange.toString());

        // A change with no edits is printed but never offered for confirmation.
        if (codeChange.getChanges().size() == 0) {
            System.out.println("");
            return false;
        }
        System.out.println("Allow changes? (y/n)");
        String answer = reader.next();
        // Only the exact token "y" accepts; "Y" or "yes" counts as no.
        return answer.equals("y");
    }
}
