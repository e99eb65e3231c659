/*
 * Wizard page where the user enters a query title and a Gerrit search string, with content assist
 * for the search operators. createControl builds the two text fields, prefills them when the
 * wizard edits an existing query site, and hooks validate to every edit so the page-complete state
 * follows the fields. Content assist proposes operators filtered by the word before the caret.
 * When a proposal is accepted, the listener replaces that word with it and selects the first
 * placeholder, such as USER, so that typing overwrites it.
 */
package com.galroto.gerrit.wizards;

import com.galroto.gerrit.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.fieldassist.ContentAssistCommandAdapter;

public class GerritQueryWizardMainPage extends WizardPage {

    private GerritQueryWizard wizard;

    private Text titleText;

    private Text queryStringText;

    /**
     * Proposal texts. Capitalised words are the placeholders listed in replacementStrings.
     * getPartialOperator also treats every entry, including AND, OR and NOT, as a word boundary
     * once it is typed in full.
     */
    private static final String[] operators = { 
        "age:AGEseconds", "age:AGEminutes", "age:AGEhours", "age:AGEdays", "age:AGEweeks",
        "age:AGEmonths", "age:AGEyears", "change:ID", "owner:USER", "ownerin:GROUP", "reviewer:USER",
        "reviewerin:GROUP", "commit:SHA1", "branch:BRANCH", "topic:TOPIC", "ref:REF", "tr:ID", "bug:ID",
        "label:VALUE", "message:MESSAGE", "file:^REGEX", "has:draft", "has:star", "is:watched",
        "is:reviewed", "is:open", "is:closed", "is:submitted", "is:merged", "is:abandoned",
        "status:open", "status:reviewed", "status:submitted", "status:closed", "status:merged",
        "status:abandoned", "starredby:USER", "watchedby:USER", "draftby:USER", "AND", "OR", "NOT" };

    /**
     * Tried in this order after a proposal is inserted; the first one found anywhere in the field
     * is selected.
     */
    private static final String[] replacementStrings = { "AGE", "ID", "USER", "GROUP", "SHA1",
            "BRANCH", "TOPIC", "REF", "VALUE", "MESSAGE", "REGEX", "expression" };

    public GerritQueryWizardMainPage(String pageName, String title, ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        // The page only works inside a GerritQueryWizard; the cast fails otherwise.
        wizard = (GerritQueryWizard) getWizard();
        Composite composite = new Composite(parent, SWT.NULL);

        // A new query starts incomplete. An edited one starts complete with its prefilled values.
        if (wizard.getQuerySite() == null) {
            setPageComplete(false);
        }

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label titleLabel = new Label(composite, SWT.NONE);
        titleLabel.setText(Messages.NewTrackerQueryDialog_queryTitle);
        titleText = new Text(composite, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 350;
        titleText.setLayoutData(data);

        if (wizard.getQuerySite() != null) {
            titleText.setText(wizard.getQuerySite().getText());
        }

        Group criteriaGroup = new Group(composite, SWT.NONE);
        GridLayout criteriaLayout = new GridLayout();
        criteriaLayout.numColumns = 1;
        criteriaGroup.setLayout(criteriaLayout);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        criteriaGroup.setLayoutData(data);
        criteriaGroup.setText(com.galroto.gerrit.Messages.GerritQueryWizardMainPage_0);

        queryStringText = new Text(criteriaGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 500;
        queryStringText.setLayoutData(data);

        if (wizard.getQuerySite() != null) {
            queryStringText.setText(wizard.getQuerySite().getQueryString());
        }

        ControlDecoration deco = new ControlDecoration(queryStringText, SWT.TOP | SWT.LEFT);
        FieldDecoration contentProposalDecoration = FieldDecorationRegistry.getDefault()
                .getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL);
        Image image = contentProposalDecoration.getImage();
        deco.setDescriptionText(com.galroto.gerrit.Messages.GerritQueryWizardMainPage_tip);
        deco.setImage(image);
        deco.setShowOnlyOnFocus(false);

        ModifyListener modifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        };
        // The listeners are added after the prefill, so the initial setText calls do not run
        // validate.
        titleText.addModifyListener(modifyListener);
        queryStringText.addModifyListener(modifyListener);

        setupContentAssist(queryStringText);

        setMessage(com.galroto.gerrit.Messages.TrackerQueryCrossTrackerCriteriaPage_enterTitleAndCriteria);
        setControl(composite);
    }

    public String getQueryTitle() {
        return titleText.getText();
    }

    public String getQueryString() {
        return queryStringText.getText();
    }

    /**
     * Marks the page complete only when both the title and the query contain non-blank text. The
     * error message is always cleared, since neither case reports one.
     */
    public void validate() {
        setPageComplete(true);
        setErrorMessage(null);
        if (titleText.getText().trim().length() == 0) {
            setPageComplete(false);
            return;
        }

        if (queryStringText.getText().trim().length() == 0) {
            setPageComplete(false);
            return;
        }
    }

    private void setupContentAssist(final Text text) {

        List<String> operatorList = new ArrayList<String>();
        for (String operator : operators) {
            operatorList.add(operator);
        }

        // Built from the operator array; the override narrows its result to proposals that start
        // with the partial word.
        IContentProposalProvider contentProposalProvider = new SimpleContentProposalProvider(
                operators) {
            @Override
            public IContentProposal[] getProposals(String contents, int position) {
                // Computed from the widget's caret, not from the contents and position arguments.
                String partialOperator = getPartialOperator(text);
                IContentProposal[] proposals = super.getProposals(contents, position);
                List<IContentProposal> proposalList = new ArrayList<IContentProposal>();
                for (IContentProposal proposal : proposals) {
                    // The prefix match is case-sensitive. With no partial word (caret at the start
                    // or right after a blank), every proposal passes. Example: the partial word
                    // "is:c" keeps only "is:closed".
                    if (partialOperator == null || proposal.getContent().startsWith(partialOperator)) {
                        proposalList.add(proposal);
                    }
                }
                IContentProposal[] proposalArray = new IContentProposal[proposalList.size()];
                proposalList.toArray(proposalArray);
                return proposalArray;
            }

        };

        // The workbench's Content Assist command (Ctrl+Space) opens the proposals. With no
        // auto-activation characters, nothing opens while typing.
        ContentProposalAdapter adapter = new ContentAssistCommandAdapter(text, new TextContentAdapter(),
                contentProposalProvider, null, null);
        // the listener below inserts the accepted proposal itself
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
        adapter.addContentProposalListener(new IContentProposalListener() {

            public void proposalAccepted(IContentProposal proposal) {
                // replace entered partial operator
                int caretPosition = text.getCaretPosition();
                final String partialOperator = getPartialOperator(text);

                // Selecting the typed partial word makes the insert below replace it instead of
                // adding after it. For the text "is:open own" with the caret at the end,
                // characters 8 to 11 are selected.
                if (partialOperator != null) {
                    text.setSelection(caretPosition - partialOperator.length(), caretPosition);
                }
                text.insert(proposal.getContent());
                // try to move caret to placeholder text and preselect it
                for (String replacementString : replacementStrings) {
                    // Example: accepting "owner:USER" turns "is:open own" into "is:open
                    // owner:USER". AGE and ID are tried first and not found, then USER is found at
                    // 14, so characters 14 to 18 are selected.
                    int replacementIndex = text.getText().indexOf(replacementString);
                    if (replacementIndex != -1) {
                        text.setSelection(replacementIndex, replacementIndex
                                + replacementString.length());
                        break;
                    }
                }
            }

        });
    }

    /**
     * Returns the text between the caret and the last blank or last fully typed operator before
     * it. Returns null when the caret is at 0, when the caret is right after a blank, or when that
     * text is blank.
     */
    private String getPartialOperator(Text text) {
        String partialOperator = null;
        int caretPosition = text.getCaretPosition();
        if (caretPosition > 0) {
            partialOperator = text.getText().substring(0, caretPosition);
            if (!partialOperator.endsWith(" ")) { //$NON-NLS-1$
                /*
                 * if not trigger right after AND or OR or blank is pressed, determine the partial
                 * operator typed so far
                 */
                int lastBlankOrOperator = partialOperator.lastIndexOf(" "); //$NON-NLS-1$
                // Each operator typed in full moves the boundary to its last character when that
                // lies after the last blank. Example: in "is:open own" the blank is at 7 and
                // "is:open" ends at 6, so the boundary stays at 7 and the partial word is "own".
                for (String operator : operators) {
                    int operatorIndex = partialOperator.lastIndexOf(operator);
                    if (operatorIndex != -1 && operator.length() > 1) {
                        operatorIndex += operator.length() - 1;
                    }
                    if (operatorIndex > lastBlankOrOperator) {
                        lastBlankOrOperator = operatorIndex;
                    }
                }
                // With no blank and no operator before the caret, the whole text up to the caret
                // is the partial word.
                if (lastBlankOrOperator != -1) {
                    partialOperator = partialOperator.substring(lastBlankOrOperator + 1);
                }
            } else {
                partialOperator = null;
            }
        }
        // Text ending in a full operator, such as "NOT", leaves an empty remainder (substring from
        // 3). That becomes null, so every proposal is offered.
        if (partialOperator != null && partialOperator.trim().length() == 0) {
            partialOperator = null;
        }
        return partialOperator;

    }
}
