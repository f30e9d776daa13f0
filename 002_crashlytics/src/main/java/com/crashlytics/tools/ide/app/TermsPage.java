package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.onboard.Kit;

import java.util.EnumSet;

/**
 * Terms page displayed when needed to jump into the application flow.
 */
public class TermsPage extends AppPage.BackButtonAppPage {
  /**
   * Back button is labelled Cancel and Next is labelled Agree, so Next means accepting the terms.
   */
  public static final String ID = "Terms";
  private static final String TERMS_AGREE = "Agree";
  private static final String TERMS_DECLINE = "Cancel";
  
  private final TermsController _controller;
  private final AppPageProvider _nextPageProvider;
  private final Kit _kit;
  
  /**
   * @param nextPageProvider used for getting the next page to transition to after the Terms are accepted.
   */
  public TermsPage(AppPage backPage, TermsController controller, final AppPageProvider nextPageProvider, Kit kit) {
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));
    _controller = controller;
    _nextPageProvider = nextPageProvider;
    _kit = kit;
    
    setTitleText(kit.getPrettyName() + "\nTerms of Service");
    getNextButton().setText(TERMS_AGREE);
    getBackButton().setText(TERMS_DECLINE);
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }
  
  @Override
  public void onClickNext() {
    // Flips back to the previous page first, then lets the controller continue toward the next
    // page from there.
    showPage(_backPage, PageAnimator.Type.FLIP, PageAnimator.Direction.REVERSED);
    
    _controller.termsAccepted(_nextPageProvider, _kit);
    
    // Detach from the back page before this page is disposed.
    _backPage = null;
    dispose();
  }

  @Override
  protected PageAnimator.Type getOnClickBackAnimation() {
    return PageAnimator.Type.FLIP;
  }
  
}
