/*
 * Collects the parameter fields of the HTML form whose id is report, matched case-insensitively,
 * from SAX events; after parsing, callers read them through getInputs, getFormParams and
 * getAction. Outside that form every event is ignored. Inside it, label, input, select and option
 * start tags push a TagState onto a stack, and characters are appended to the label or option on
 * top; each matching end tag checks the top, files its data and pops it. Labels are stored by
 * their for attribute and looked up when a later input or select starts, so a label must close
 * before the field it names. Text inputs and selects become input parameters, hidden inputs become
 * form parameters, and options become choices of their enclosing select.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the parsing of the expected input form.  If the form content is not well formed, in most cases a SAXException, 
 * not IOException, will be thrown.  The client, however, must be prepared to handle an IOException or RuntimeException
 * sub class.
 * 
 */
public class FormHandler
    extends DefaultHandler
{
    static String revision = "$Revision: #2 $";
    private Logger                      logger       = Logger.getLogger( "datadirect.cloud.report.sax" );
    /**
     * True between the start and end tags of the report form; every handler checks it first.
     */
    private boolean                     inForm;
    /**
     * Label text keyed by the label's for attribute; a later label with the same key overwrites
     * the earlier one.
     */
    private HashMap<String, String>     labels;
    /**
     * Open tracked tags inside the form, innermost on top. Other elements such as div or span are
     * never pushed, so their text goes to whichever tracked tag is on top.
     */
    private Stack<TagState>             tagStack;
    private String                      formAction;
    /**
     * Parameters are kept in the order their end tags are seen, so a select is added only after
     * all its options.
     */
    private ArrayList<SforceReportParameter>        inputs       = null;
    private ArrayList<SforceReportParameter>        formParams   = null;
    
    
    private static final String breakParam = "break";
    
    public FormHandler()
    {
        labels = new HashMap<String, String>();
        tagStack = new Stack<TagState>();
        inputs = new ArrayList<SforceReportParameter>();
        formParams = new ArrayList<SforceReportParameter>();
    }

    
    /**
     * Copies the collected input parameters into an array; complete only once parsing has reached
     * the form's end.
     */
    final SforceReportParameter[] getInputs()
    {
        SforceReportParameter[] params = new SforceReportParameter[this.inputs.size()];
        return this.inputs.toArray( params );
    }
    
    final SforceReportParameter[] getFormParams()
    {
        SforceReportParameter[] params = new SforceReportParameter[this.formParams.size()];
        return this.formParams.toArray( params );
    }
    
    /**
     * Null until a report form start tag is seen, and stays null if that tag has no action
     * attribute.
     */
    public String getAction()
    {
        return this.formAction;
    }
    
    public void startElement( String uri, String localName, String qName, Attributes atts )
        throws SAXException
    {
        SforceReportParameter info = null;

        if ( this.inForm )
        {
            if ( this.logger.isLoggable( Level.FINEST ) )
            {
                this.logger.finest( "Start Element: <" + localName + ">" );
            }

            /*
             * Tag type triage
             */
            if ( localName.equalsIgnoreCase( "label" ) )
            {
                this.startLabel( atts );
            }
            else if ( localName.equalsIgnoreCase( "input" ) )
            {
                this.startInput( atts );
            }
            else if ( localName.equalsIgnoreCase( "select" ) )
            {
                this.startSelect( atts );
            }
            else if ( localName.equalsIgnoreCase( "option" ) )
            {
                this.startOption( atts );
            }
        }
        else if ( localName.equalsIgnoreCase( "form" ) )
        {
            // Only a form with id report starts collection; other forms are ignored, as is every
            // element outside a form.
            String formId = atts.getValue( "id" );

            if ( this.logger.isLoggable( Level.FINEST ) )
            {
                this.logger.finest( "Form id: " + formId );
            }

            if ( formId != null && formId.equalsIgnoreCase( "report" ) )
            {
                this.inForm = true;
                this.formAction = atts.getValue( "action" );

                // The FORM entry sits at the bottom of the stack, so the form end tag can check
                // that every tracked inner tag was closed.
                info = new SforceReportParameter( formId );
                TagState ts = new TagState( TagType.FORM );
                ts.setData( info );
                this.tagStack.push( ts );
            }
        }
    }

    public void endElement( String uri, String localName, String qName )
        throws SAXException
    {
        if ( this.inForm )
        {
            if ( this.logger.isLoggable( Level.FINEST ) )
            {
                this.logger.finest( "End Element:   <" + localName + "/>" );
            }

            // peekTag throws if the stack is empty, so more tracked end tags than start tags
            // inside the form end parsing.
            TagState ts = this.peekTag();

            if ( localName.equalsIgnoreCase( "form" ) )
            {
                // Each tracked end tag must match the top of the stack. Untracked elements are
                // invisible here, so only the nesting of tracked tags is checked.
                if ( !ts.getType().equals( TagType.FORM ) )
                {
                    throw new SAXException( "Got an FORM end tag when a " + ts.getType() + " end tag was expected" );
                }

                this.inForm = false;
                this.tagStack.pop();
            }
            else if ( localName.equalsIgnoreCase( "label" ) )
            {
                if ( !ts.getType().equals( TagType.LABEL ) )
                {
                    throw new SAXException( "Got an LABEL end tag when a " + ts.getType() + " end tag was expected" );
                }

                SforceReportParameter info = (SforceReportParameter)ts.getData();
                // Maps the for attribute to the collected text; for example, <label
                // for="p1">Start</label> stores p1 with the text Start.
                this.labels.put( info.getKey(), info.getValue() );

                if ( this.logger.isLoggable( Level.FINER ) )
                {
                    this.logger.finer( "Found label: " + info.getValue() + "(" + info.getKey() + ")" );
                }

                this.tagStack.pop();
            }
            else if ( localName.equalsIgnoreCase( "input" ) )
            {
                if ( !ts.getType().equals( TagType.INPUT ) )
                {
                    throw new SAXException( "Got an INPUT end tag when a " + ts.getType() + " end tag was expected" );
                }

                // A missing type attribute means text, as in startInput. Inputs of any type other
                // than text or hidden, such as submit, are popped without being recorded.
                String type = ts.getAttributes().getValue( "type" ) == null ? "text" : ts.getAttributes().getValue( "type" );

                if ( type.equalsIgnoreCase( "text" ) )
                {
                    this.inputs.add( (SforceReportParameter)ts.getData() );

                    if ( this.logger.isLoggable( Level.FINEST ) )
                    {
                        this.logger.finest( "Added info for input parameter "
                                            + ((SforceReportParameter)ts.getData()).getValue() + "("
                                            + ((SforceReportParameter)ts.getData()).getKey() + ")" );
                    }
                }
                else if ( type.equalsIgnoreCase( "hidden" ) )
                {
                    SforceReportParameter info = (SforceReportParameter)ts.getData();
                    this.formParams.add( info );

                    if ( this.logger.isLoggable( Level.FINER ) )
                    {
                        this.logger.finer( "Added info for form parameter " + info.getKey() + "=" + info.getDefaultValue() );
                    }
                }

                this.tagStack.pop();
            }
            else if ( localName.equalsIgnoreCase( "select" ) )
            {
                if ( !ts.getType().equals( TagType.SELECT ) )
                {
                    throw new SAXException( "Got an SELECT end tag when a " + ts.getType() + " end tag was expected" );
                }

                /*
                 * If not the drill break parameter
                 */
                if ( !((SforceReportParameter)ts.getData()).getKey().equals( "drillbreak" ) )
                {
                    this.inputs.add( (SforceReportParameter)ts.getData() );

                    if ( this.logger.isLoggable( Level.FINER ) )
                    {
                        this.logger.finer( "Added info for input parameter " + ((SforceReportParameter)ts.getData()).getValue() + "("
                                           + ((SforceReportParameter)ts.getData()).getKey() + ")" );
                    }
                }

                this.tagStack.pop();
            }
            else if ( localName.equalsIgnoreCase( "option" ) )
            {
                if ( !ts.getType().equals( TagType.OPTION ) )
                {
                    throw new SAXException( "Got an OPTION end tag when a " + ts.getType() + " end tag was expected" );
                }

                // The option is popped first so that its select is on top; startOption allowed the
                // option only with a select as parent.
                this.tagStack.pop();
                TagState sts = this.peekTag();

                if ( sts.getType().equals( TagType.SELECT ) )
                {
                    /* SELECT part */
                    SforceReportParameter paramInfo = (SforceReportParameter)sts.getData();

                    /* OPTION part */
                    SforceReportParameter choiceInfo = (SforceReportParameter)ts.getData();

                    // The option's shown text becomes the choice key and its value attribute the
                    // choice value. A key already present is renamed by incrementSuffix until it
                    // is unique, so two options that both show Any keep separate entries.
                    String key   = choiceInfo.getValue();
                    String value = choiceInfo.getKey();
                    while ( paramInfo.hasChoice( key ) )
                    {
                        key = SforceReportParameter.incrementSuffix( key );
                    }
                    paramInfo.addChoice( key, value );

                    // Any selected attribute, whatever its value, makes this option the default.
                    // The format gets the shown text, and the default value gets the option's
                    // value attribute.
                    String s = ts.getAttributes().getValue( "selected" );
                    if ( s != null )
                    {
                        paramInfo.setFormat( choiceInfo.getValue() );
                        paramInfo.setDefaultValue( (String)choiceInfo.getKey() );
                    }
                    if ( this.logger.isLoggable( Level.FINER ) )
                    {
                        this.logger.finer( "Added choice # PARAMETER: " + paramInfo.getValue()
                                           + " CHOICE: " + key + "(" + value + ")" );
                    }
                }
            }
            else if ( localName.equalsIgnoreCase( "optgroup" ) )
            {
                /*
                 * Do nothing
                 */
            }

        }
    }

    /**
     * SAX may split one text node over several calls, so text is appended rather than set; text
     * arriving while FORM, INPUT or SELECT is on top is dropped.
     */
    public void characters( char[] ch, int start, int length )
        throws SAXException
    {
        if ( this.inForm )
        {
            String s = new String( ch, start, length );

            if ( this.logger.isLoggable( Level.FINEST ) )
            {
                this.logger.finest( "Characters: " + s );
            }

            /*
             * Add the passed value to the top element in this stack
             */
            TagState ts = this.peekTag();

            if ( ts.getType().equals( TagType.LABEL ) )
            {
                /*
                 * append the label value
                 */
                ((SforceReportParameter)ts.getData()).appendValue( s );
            }
            else if ( ts.getType().equals( TagType.OPTION ) )
            {
                /*
                 * append the option value
                 */
                ((SforceReportParameter)ts.getData()).appendValue( s );
            }

        }
    }

    private final void startLabel( Attributes atts )
        throws SAXException
    {
        // The label's text is later gathered by characters into the value of a parameter keyed by
        // this for attribute.
        String forId = atts.getValue( "for" );

        /*
         * Push a new tag state
         */
        TagState ts = new TagState( TagType.LABEL );
        ts.setAttributes( atts );
        ts.setData( new SforceReportParameter( forId ) );
        this.tagStack.push( ts );
    }

    private final void startSelect( Attributes atts )
        throws SAXException
    {
        /*
         * Look up the label of the select by its id
         */
        String id = atts.getValue( "id" );
        // The label is looked up by the select's id, while the parameter is keyed by its name; a
        // select with no matching label gets a null value.
        String name = atts.getValue( "name" );
        String label = (String)this.labels.get( id );

        /*
         * Push a new tag state
         */
        TagState ts = new TagState( TagType.SELECT );

        ts.setAttributes( atts );
        SforceReportParameter info = new SforceReportParameter( name );
        info.setValue( label );
        ts.setData( info );
        this.tagStack.push( ts );
    }

    private final void startOption( Attributes atts )
        throws SAXException
    {
        // Among tracked tags, an option must sit directly inside a select; otherwise a
        // SAXException ends parsing.
        TagState parentTs = this.peekTag();

        if ( parentTs.getType().equals( TagType.SELECT ) )
        {
            String optionValue = atts.getValue( "value" );

            /*
             * Push a new tag state
             */
            TagState ts = new TagState( TagType.OPTION );
            ts.setAttributes( atts );
            // The option's value attribute is the key, and its shown text accumulates as the
            // value.
            ts.setData( new SforceReportParameter( optionValue ) );
            this.tagStack.push( ts );

            return;
        }
        else
        {
            throw new SAXException( "Got an OPTION tag that is not nesting a SELECT tag.  Parent tag: "
                                    + parentTs.getData().getKey() + "(" + parentTs.getData().getValue() + ")" );
        }
    }

    private final void startInput( Attributes atts )
    {
        String type = atts.getValue( "type" ) == null ? "text" : atts.getValue( "type" );
        SforceReportParameter info = null;

        /*
         * Push a new tag state
         */
        TagState ts = new TagState( TagType.INPUT );
        ts.setAttributes( atts );

        if ( type.equalsIgnoreCase( "text" ) )
        {
            /*
             * Create a new parameter info with param name and label
             */
            String id = atts.getValue( "name" );
            // Text inputs look up their label by the name attribute, unlike selects, which use id.
            String label = (String) this.labels.get( id );
            info = new SforceReportParameter( id );
            info.setValue( label );
            ts.setData( info );
        }
        else if ( type.equalsIgnoreCase( "hidden" ) )
        {
            String id = atts.getValue( "name" );
            String value = atts.getValue( "value" );

            /*
             * Create a new hidden param info
             */
            info = new SforceReportParameter( id );
            // Hidden inputs keep their value attribute as the default value and get no label.
            info.setDefaultValue( value );
            ts.setData( info );
        }
        else if ( type.equalsIgnoreCase( "submit" ) )
        {
            // submit inputs carry no parameter data
        }

        // Every input is pushed, even one with no data, so that its end tag finds an INPUT entry
        // to pop.
        this.tagStack.push( ts );
    }

    private final TagState peekTag()
        throws SAXException
    {
        /*
         * This is really a runtime exception, this should never happen.  It
         * will happen only if html tags are improperly nested or are unbounded
         * or maybe the SAX parser didn't parse the entire input.
         */
        if ( this.tagStack.empty() )
        {
            throw new SAXException( "Tag Stack out of sync with parser.  Stack is empty but there are more tags to process" );
        }

        return (TagState)this.tagStack.peek();
    }

    /**
     * State of an open HTML tag (<FORM>, <LABEL>, <INPUT>, <SELECT>, <OPTION>).  The
     * state is generic and is built up from the tag attributes and any nested data
     * (labels, etc.) while the tag is on the stack.
     */
    static class TagState
    {
        private final TagType type;
        /**
         * Stays null for inputs whose type is neither text nor hidden. Attributes are kept so that
         * type and selected can be read at end-tag time.
         */
        private          SforceReportParameter    data;
        private          Attributes   atts;

        public TagState( TagType type )
        {
            this.type = type;
            this.data = null;
        }

        public TagType getType()
        {
            return this.type;
        }

        public SforceReportParameter getData()
        {
            return this.data;
        }

        public void setData( SforceReportParameter data )
        {
            this.data = data;
        }

        /**
         * @return Returns the atts.
         */
        public Attributes getAttributes()
        {
            return this.atts;
        }

        /**
         * @param atts
         *            The atts to set.
         */
        public void setAttributes( Attributes atts )
        {
            this.atts = atts;
        }
    }

    enum TagType
    {
        /**
         * Each label is the lowercase tag name; toString returns it and fromString matches it.
         */
        FORM( "form" ), LABEL( "label" ), INPUT( "input" ), SELECT( "select" ), OPTION( "option" ), UNKNOWN( "unknown" );

        private final String label;

        private TagType( String label )
        {
            this.label = label;
        }

        public String toString()
        {
            return label;
        }

        /**
         * Matches case-sensitively against the lowercase labels and returns null for any other
         * name; UNKNOWN comes back only for the exact string unknown.
         */
        public static TagType fromString( String tagTypeName )
        {
            TagType tagType = null;

            if ( tagTypeName.equals( FORM.toString() ) )
            {
                tagType = FORM;
            }
            else if ( tagTypeName.equals( LABEL.toString() ) )
            {
                tagType = LABEL;
            }
            else if ( tagTypeName.equals( INPUT.toString() ) )
            {
                tagType = INPUT;
            }
            else if ( tagTypeName.equals( SELECT.toString() ) )
            {
                tagType = SELECT;
            }
            else if ( tagTypeName.equals( OPTION.toString() ) )
            {
                tagType = OPTION;
            }
            else if ( tagTypeName.equals( UNKNOWN.toString() ) )
            {
                tagType = UNKNOWN;
            }

            return tagType;
        }
    }
}
