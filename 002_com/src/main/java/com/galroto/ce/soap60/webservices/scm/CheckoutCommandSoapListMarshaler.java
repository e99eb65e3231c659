/*
 * Turns an RMI checkout-command specification into a SOAP list of rows. The specification holds a
 * map from protocol to command text, plus a default protocol. Only this direction is supported,
 * and soapToRmi always throws. Each map entry becomes one row carrying the protocol's name, the
 * command text and a flag that is true only when that protocol equals the specification's default.
 * Rows follow the map's entry-set iteration order, and a null or empty map gives a zero-length row
 * array.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.marshaling.AbstractSoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.vasoftware.sf.server.services.scm.CheckoutCommand;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CheckoutCommandSoapListMarshaler extends AbstractSoapMarshaler {

    private static final CheckoutCommandSoapListMarshaler instance = new CheckoutCommandSoapListMarshaler();

    public static SoapMarshaler getInstance() {
        return instance;
    }

    private CheckoutCommandSoapListMarshaler() {
    }

    public Object soapToRmi(Object soapObject) throws SoapMarshalingException {
        // Callers must never route incoming SOAP data through this marshaler; it only produces
        // SOAP output.
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }

    public Object rmiToSoap(Object rmiObject) throws SoapMarshalingException {
        final CheckoutCommand.CheckoutCommandSpecification rmiSpecification = (CheckoutCommand.CheckoutCommandSpecification) rmiObject;

        final Map<CheckoutCommand.Protocol, String> rmiList = rmiSpecification.getCommands();
        CheckoutCommandSoapList soapList = new CheckoutCommandSoapList();

        // A null map and an empty map are treated alike: both produce a zero-length row array, so
        // the SOAP list never carries null rows.
        if (rmiList == null || rmiList.isEmpty()) {
            List<CheckoutCommandSoapRow> commands = Collections.emptyList();
            soapList.setDataRows(commands.toArray(new CheckoutCommandSoapRow[] {}));
            return soapList;
        }

        // Each entry is transformed into a row, and toList gathers the rows in entry-set order.
        // The transformer captures the specification so that every row can be compared with its
        // default protocol.
        List<CheckoutCommandSoapRow> commands = FluentIterable.from(rmiList.entrySet()).transform(createTransformer(rmiSpecification)).toList();

        soapList.setDataRows(commands.toArray(new CheckoutCommandSoapRow[] {}));
        return soapList;
    }

    private Function<Map.Entry<CheckoutCommand.Protocol, String>, CheckoutCommandSoapRow> createTransformer(final CheckoutCommand.CheckoutCommandSpecification specification) {
        return new Function<Map.Entry<CheckoutCommand.Protocol, String>, CheckoutCommandSoapRow>() {

            @Override
            public CheckoutCommandSoapRow apply(Map.Entry<CheckoutCommand.Protocol, String> input) {
                CheckoutCommandSoapRow row = new CheckoutCommandSoapRow();
                row.setProtocol(input.getKey().getName());
                row.setCommand(input.getValue());
                // getDefaultProtocol() is called once per row, so it must be non-null whenever the
                // map has entries. If the default matches the second entry's key, only the second
                // row gets true.
                row.setIsDefault(specification.getDefaultProtocol().equals(input.getKey()));
                return row;
            }
        };
    }
}
// CheckoutCommandSoapListMarshaler
