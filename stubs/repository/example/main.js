// Stand-in provider: reads "Balance: N" from the page at the account's url setting.
function main() {
	var url = AnyBalance.getPreferences().url;
	var html = AnyBalance.requestGet(url);
	var match = /Balance:\s*(-?[\d.,]+)/i.exec(html);
	if (!match)
		throw new Error('No balance on ' + url);
	AnyBalance.setResult({balance: match[1].replace(',', '.')});
}
