import com.telviro.integrationagent.soap.SOAPMessage;
import com.telviro.integrationagent.soap.SOAPRequest;
import com.telviro.integrationagent.soap.exception.SOAPRequestException;

/**
 * Fills the sample project's SayHello request with name=value arguments, posts it to the endpoint
 * and prints the envelope and the reply. Run from the project's root, as the README shows.
 */
public class SoapExample {
    public static void main(String[] args) throws Exception {
        SOAPMessage message = new SOAPMessage("example/sample-soapui-project.xml", "SayHello", "Request 1", "1_1");
        for (int i = 1; i < args.length; i++) {
            String[] parameter = args[i].split("=", 2);
            message.setParameter(parameter[0], parameter[1]);
        }
        String envelope = message.getSoapEnvelope(message.getRequest());
        System.out.println(envelope);

        try {
            System.out.println(new SOAPRequest(args[0], message.getAction()).post(envelope));
        } catch (SOAPRequestException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
