// Stand-in for the PC that receives the numbers, which is outside the project: a listener on 127.0.0.1 at the
// port given (java stubs/PcBina.java 5000) that prints each line arriving over TCP and, for an HTTP request,
// its request line, answering 200.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PcBina {

    public static void main(String[] args) throws IOException {
        int porta = Integer.parseInt(args[0]);
        try (ServerSocket servidor = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("PC ouvindo em 127.0.0.1:" + porta);
            while (true) {
                try (Socket conexao = servidor.accept()) {
                    BufferedReader entrada = new BufferedReader(new InputStreamReader(conexao.getInputStream(), "UTF-8"));
                    String linha = entrada.readLine();
                    if (linha != null && linha.matches("[A-Z]+ \\S+ HTTP/1\\.[01]")) {
                        System.out.println("HTTP: " + linha);
                        for (String cabecalho = linha; cabecalho != null && !cabecalho.isEmpty(); ) {
                            cabecalho = entrada.readLine();
                        }
                        conexao.getOutputStream().write(
                                "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK".getBytes("UTF-8"));
                    } else {
                        for (; linha != null; linha = entrada.readLine()) {
                            System.out.println("TCP: " + linha);
                        }
                    }
                } catch (IOException e) {
                    System.out.println("Erro: " + e.getMessage());
                }
            }
        }
    }
}
