package unnamed;

/**
 * Specifies a content element and its info.
 */
public final class ElementInfo
{
    public ElementInfo()
    {
    }

    /** Kind of this element. */
    public byte kind;

    /** Specifies the absolute position of the current element in content coordinates. */
    public int x, y;

    /** Specifies the size of the element in pixels. */
    public int itemWidth, itemHeight;

    /** Resolved link URL. */
    public String link;

    /** Resolved label string. */
    public String label;

    /** Timestamp looked up for the link of an image element. */
    public long timestamp;

    /** Raw text value. */
    public String text;

    /**
     * Generates a new element info.
     *
     * @param fp Underlying form page.
     * @param element Browser element.
     * @return Element info.
     */
    static ElementInfo create(FormPage fp, Element element)
    {
        // With a null element, the info keeps kind 0 and null strings.
        ElementInfo info = new ElementInfo();
        int id;

        if (element != null)
        {
            Rect size;

            size = element.getBounds();
            // Converts to absolute content coordinates, e.g. element.x 10 with scrollX 200 gives
            // 210.
            info.x = element.x + fp.scrollX;
            info.y = element.y + fp.scrollY;
            info.itemWidth = size.width;
            info.itemHeight = size.height;

            switch (id = element.getIntAttribute((short) 12))
            {
                case 2:
                case 93:
                    info.kind = 1;

                    if (id == 2)
                        info.link = element.getAttribute((short) 110);
                    else
                    {
                        int index;
                        FormAction action;
                        int i, c;

                        // Integer.MIN_VALUE marks a missing attribute 201. The loop does not stop
                        // at the first match, so the last matching action's label wins.
                        if ((index = element.getIntAttribute((short) 201)) != Integer.MIN_VALUE &&
                            fp.page.inBuffer != null)
                        {
                            for (i = 0, c = fp.page.inBuffer.size(); i < c; i++)
                            {
                                action = (FormAction)fp.page.inBuffer.elementAt(i);

                                if (index == action.id)
                                    info.label = action.label;
                            }
                        }
                    }

                    StringBuffer list;
                    int j;

                    list = new StringBuffer();

                    // Part values are joined in order with no separator.
                    if (element.parts != null)
                    {
                        for (j = 0; j < element.parts.length; j++)
                            list.append(element.parts[j].getAttribute((short) 155));
                    }
                    else
                        list.append(element.getAttribute((short) 155));

                    info.text = list.toString();
                    break;

                case 48:
                case 83:
                    // Other element classes leave kind 0 and link and text null. Unlisted input
                    // types keep kind 0 but still copy href and text.
                    if (element instanceof InputElement)
                    {
                        InputElement input = (InputElement)element;
                        info.link = input.href;
                        info.text = input.text;

                        if (input.inputType == 6)
                            info.kind = 2;
                        else if (input.inputType == 0)
                        {
                            // A null format falls through to kind 4. Otherwise the check for
                            // 'n' ignores case.
                            if (input.format != null && input.format.toLowerCase().indexOf('n') >= 0)
                                info.kind = 6;
                            else
                                info.kind = 4;
                        }
                        else if (input.inputType == 12)
                            info.kind = 4;
                        else if (input.inputType == 1)
                            info.kind = 5;
                    }
                    break;

                default:
                    switch (element.type)
                    {
                        case 36:
                            info.label = element.getAttribute((short) 110);
                            info.link = element.getAttribute((short) 148);

                            // The data request uses the raw link, before it is resolved below.
                            RequestDispatcher.getInstance().getData(element.getAttribute((short) 148));

                            info.kind = 2;
                            break;
                    }

                    break;
            }
        }

        // Resolution against fp.lookup happens after the switch, so every branch's label and link
        // go through it.
        if (info.label != null)
            info.label = WebResources.resolve(info.label, fp.lookup);

        if (info.link != null)
            info.link = WebResources.resolve(info.link, fp.
                lookup);

        // The link as an address against the page, the way the image store and a request key it.
        if (info.link != null)
            info.link = WebResources.resolveUrl(info.link, FormPage.urlOf(fp));

        // The time the image store holds the image since.
        if (info.kind == 2)
            info.timestamp = Platform.timestampOf(info.link);

        return info;
    }
}
