package hk.gov.solvalia.ra005.constants;

/**
 * The constants used by the application.
 */
public final class SurveyConstants {



    /**
     * The name of key to store the volume title of surveys.
     */
    public static final String SURVEY_TITLE = "SURVEY_TITLE";

    /**
     * The name of key to store the schema path of a survey.
     */
    public static final String SURVEY_SCHEMA = "SURVEY_SCHEMA";

    /**
     * The name of key to store the path to the pre-filled JSON data object of a
     * survey.
     */
    public static final String SURVEY_PREFILL_DATA = "SURVEY_PREFILL_DATA";

    /**
     * The name of extra field which indicate the partially-filled survey.
     */
    public static final String SURVEY_FILLED_DATA = "SURVEY_FILLED_DATA";

    /**
     * The name of extra field which indicate the template display data object.
     */
    public static final String SURVEY_TPLDATA = "SURVEY_TPLDATA";

    /**
     * An extra field for keeping all elements of current survey.
     */
    public static final String SURVEY_BUNDLE = "hk.gov.solvalia.ra005.SURVEY_BUNDLE";


    // for submission purpose

    /**
     * The name of key that represents the URL for captcha service for
     * screen-reader.
     */
    public static final String SUBMISSION_AUDIO_URL = "CAPTCHA_AUDIO";

    /**
     * The name of key that represents the URL for captcha service for
     * non-screen-reader.
     */
    public static final String SUBMISSION_VISUAL_URL = "CAPTCHA_VISUAL";

    /**
     * The URL for submit the filled survey.
     */
    public static final String SUBMISSION_URL = "SUBMIT_URL";

    /**
     * An extra field for keeping the submission elements of current survey.
     */
    public static final String SUBMISSION_BUNDLE = "hk.gov.solvalia.ra005.SUBMISSION_BUNDLE";

}
