/*
 * Terminal that does nothing: every frame is accepted with result 1 and no data is kept.
 */
package galrirex.terminals;

public class TerminalFake extends TerminalBase implements TerminalCommonInterface {

	@Override
    public void nullData() {}

	@Override
	public int doAction(byte[] byteBuffer) {
		return 1;
	}

	@Override
	public String getTerminalName() {
		return "Fake";
	}
}
